/*
 * A named, coloured sequence of values plotted as one chart series.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.live.statistics

import androidx.compose.ui.graphics.Color

internal data class ChartSeries(
    val name: String,
    val color: Color,
    val values: List<Double>,
)
