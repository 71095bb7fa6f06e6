/*
 * Bundles the colours used to draw a chart's grid, text, hover line and points.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.live.statistics

import androidx.compose.ui.graphics.Color

internal data class ChartColors(
    val grid: Color,
    val axisText: Color,
    val emptyText: Color,
    val legendText: Color,
    val hoverLine: Color,
    val pointFill: Color,
)
