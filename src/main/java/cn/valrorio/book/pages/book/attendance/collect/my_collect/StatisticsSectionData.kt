/*
 * One statistics section: text content, its entries and an approval flag.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect

internal data class StatisticsSectionData(
    val content: String = "",
    val list: List<StatisticsListItem> = emptyList(),
    val approval: Boolean = false
)
