/*
 * Immutable page state holding an open flag, the list items, and cost and sale records as
 * string-keyed maps. Each defaults to false or empty.
 */
package cn.valrorio.book.pages.book.manage.autobook.autobook

internal data class AutobookPageData(
    val open: Boolean = false,
    val items: List<AutobookItem> = emptyList(),
    val costs: List<Map<String, Any>> = emptyList(),
    val sales: List<Map<String, Any>> = emptyList()
)
