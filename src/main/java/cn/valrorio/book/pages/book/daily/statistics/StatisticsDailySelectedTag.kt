/*
 * A selected tag holds a type and its list of texts, and both are empty by default.
 */
package cn.valrorio.book.pages.book.daily.statistics

data class StatisticsDailySelectedTag(
    val type: String = "",
    val texts: List<String> = emptyList()
)
