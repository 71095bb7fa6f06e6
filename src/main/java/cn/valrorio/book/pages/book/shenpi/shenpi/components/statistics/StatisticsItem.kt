/*
 * Pairs a nullable value of any type with a text label; data-class equality compares both.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.statistics

data class StatisticsItem(
    val value: Any?,
    val label: String
)
