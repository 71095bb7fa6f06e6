/*
 * Holds a statistics tab's text plus its normal and active icon values.
 */
package cn.valrorio.book.pages.book.statistics.statistics_analysis

data class StatisticsTabItem(
    val text: String,
    val icon: Int,
    val activeIcon: Int,
)
