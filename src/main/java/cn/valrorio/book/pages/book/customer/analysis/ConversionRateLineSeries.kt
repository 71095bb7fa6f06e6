/*
 * A named line of chart values and its color, defaulting to one zero point.
 */
package cn.valrorio.book.pages.book.customer.analysis

import androidx.compose.ui.graphics.Color

data class ConversionRateLineSeries(
    val name: String = "成交转化率",
    val data: List<Double> = listOf(0.0),
    val color: Color = chartPalette.first()
)
