package cn.valrorio.book.pages.book.customer.customer.components.success

/**
 * 已选筛选项数据类
 */
data class SuccessSelectedFilterItem(
    val type: String = "",
    val texts: List<String> = emptyList()
)
