/*
 * A titled group of filter options; both fields default to empty.
 */
package cn.valrorio.book.pages.book.common.filter_items

internal data class FilterItemsGroup(
    val title: String = "",
    val options: List<FilterItemsOption> = emptyList(),
)
