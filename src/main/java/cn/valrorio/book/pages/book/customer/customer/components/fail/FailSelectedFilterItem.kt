package cn.valrorio.book.pages.book.customer.customer.components.fail

/**
 * 已选战败筛选条件。
 *
 * @param type 筛选条件类型。
 * @param value 当前选中的筛选值列表。
 */
data class FailSelectedFilterItem(
    val type: String = "",
    val value: List<String> = emptyList()
)
