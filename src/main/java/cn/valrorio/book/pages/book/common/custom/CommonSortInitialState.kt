/*
 * Defaults give an empty sort list whose sort-item event is neither sticky nor retained.
 */
package cn.valrorio.book.pages.book.common.custom

data class CommonSortInitialState(
    val title: String = "排序",
    val event: String = "sort-item",
    val stickyEvent: Boolean = false,
    val retainEvent: Boolean = false,
    val items: List<CommonSortItem> = emptyList()
)
