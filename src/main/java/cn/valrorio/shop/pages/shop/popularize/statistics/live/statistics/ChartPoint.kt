/*
 * One raw data point holding a date, a type and its numeric value.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.live.statistics

internal data class ChartPoint(
    val date: String,
    val type: String,
    val value: Double,
)
