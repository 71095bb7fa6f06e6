/*
 * Holds the data for a combined line and bar chart: one shared category list, and a name, colour
 * and values for each series.
 */
package cn.valrorio.book.pages.book.statistics.analysis

import androidx.compose.ui.graphics.Color

internal data class MixedChartModel(
    val categories: List<String> = emptyList(),
    val lineName: String = "利润率",
    val lineColor: Color = Color(0xFF1890FF),
    val lineValues: List<Double> = emptyList(),
    val barName: String = "已售车辆",
    val barColor: Color = Color(0xFFC40000),
    val barValues: List<Double> = emptyList(),
)
