/*
 * Holds the categories, line series and overall conversion rate for a chart, with defaults giving
 * one placeholder category and a zero-valued series.
 */
package cn.valrorio.book.pages.book.customer.analysis

data class ConversionRateData(
    val categories: List<String> = listOf("暂无数据"),
    val series: List<ConversionRateLineSeries> = listOf(
        ConversionRateLineSeries(
            name = "成交转化率",
            data = listOf(0.0),
            color = chartPalette.first()
        )
    ),
    val conversionRate: Double = 0.0,
)
