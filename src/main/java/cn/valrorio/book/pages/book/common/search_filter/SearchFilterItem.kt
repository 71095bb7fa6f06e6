/*
 * Immutable filter entry with selected and del flags, two Long ids and a default for every field.
 */
package cn.valrorio.book.pages.book.common.search_filter

data class SearchFilterItem(
    val name: String = "",
    val selected: Boolean = false,
    val del: Boolean = false,
    val bookId: Long = 0,
    val userId: Long = 0,
    val portrait: String = "",
)
