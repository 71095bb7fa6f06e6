package cn.valrorio.common.models

/**
 * 服务项
 */
data class BusinessServiceItem(
    val itemName: String = "",
    val sortIndex: Int = 0,
    val selected: Boolean = false
)
