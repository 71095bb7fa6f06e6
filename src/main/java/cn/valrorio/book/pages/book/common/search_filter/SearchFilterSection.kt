package cn.valrorio.book.pages.book.common.search_filter

/**
 * A section's key, compared with books or loans, and its shown title.
 */
internal data class SearchFilterSection(val key: String, val title: String)
