/*
 * Gives chart data as category labels plus line series, both defaulting to empty lists.
 */
package cn.valrorio.book.pages.book.statistics.analysis

internal data class LineChartModel(
    val categories: List<String> = emptyList(),
    val series: List<LineSeries> = emptyList()
)
