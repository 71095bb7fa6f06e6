package cn.valrorio.common.models

/**
 * 账单详情 - 简单用户信息
 */
data class BillDetailSimpleUser(
    val userId: Long = 0,
    val name: String = ""
)
