/*
 * Holds one statistic's title, value, suffix, colour resource and type.
 */
package cn.valrorio.book.pages.book.car.create.components

internal data class AssessStatisticsItem(
    val title: String,
    val value: String,
    val suffix: String,
    val valueColorRes: Int,
    val statisticsType: Int,
)
