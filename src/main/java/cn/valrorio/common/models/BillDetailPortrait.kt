package cn.valrorio.common.models

/**
 * 账单详情 - 标签
 */
data class BillDetailPortrait(
    val getcarPerson: String = "",
    val salePerson: String = "",
    val carStatusPerson: String = ""
)
