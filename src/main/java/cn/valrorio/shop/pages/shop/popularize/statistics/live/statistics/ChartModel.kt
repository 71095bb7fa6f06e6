/*
 * Describes one chart: its x-axis labels, the series plotted against them and a maximum value.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.live.statistics

internal data class ChartModel(
    val labels: List<String>,
    val series: List<ChartSeries>,
    val maxValue: Double,
)
