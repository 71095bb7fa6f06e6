/*
 * Chart data whose height grows by 40 dp per row and never drops below 40 dp; for example, three
 * rows give 120 dp.
 */
package cn.valrorio.book.pages.book.statistics.profits.analysis

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal data class ProfitChartModel(
    val rows: List<ProfitChartRow> = listOf(ProfitChartRow(name = "暂无数据", value = 0.0)),
    val axisExtent: Double = 1.0
) {
    val chartHeight: Dp
        get() = (rows.size * 40).coerceAtLeast(40).dp
}
