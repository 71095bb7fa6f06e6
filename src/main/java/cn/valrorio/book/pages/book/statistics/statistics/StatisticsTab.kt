/*
 * Tab text paired with its event key; equality compares both.
 */
package cn.valrorio.book.pages.book.statistics.statistics

internal data class StatisticsTab(
    val text: String,
    val eventKey: String,
)
