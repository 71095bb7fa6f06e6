/*
 * Pairs a type string with that type's list of selected tag texts.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily.components

data class DailySelectedTagItem(
    val type: String = "",
    val texts: List<String> = emptyList()
)
