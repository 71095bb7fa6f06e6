/*
 * Pairs a tag type with its texts, and both default to empty.
 */
package cn.valrorio.book.pages.book.daily.details

data class DetailsDailySelectedTag(
    val type: String = "",
    val texts: List<String> = emptyList(),
)
