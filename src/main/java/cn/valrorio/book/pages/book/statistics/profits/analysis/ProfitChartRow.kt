package cn.valrorio.book.pages.book.statistics.profits.analysis

/**
 * 利润图表的一行数据。
 */
internal data class ProfitChartRow(
    val name: String = "",
    val value: Double = 0.0
)
