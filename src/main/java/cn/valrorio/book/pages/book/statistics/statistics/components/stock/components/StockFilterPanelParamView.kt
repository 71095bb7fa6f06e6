/*
 * Immutable stock filter panel state: dash patterns mark unset dates (year-month for in-use dates,
 * year-month-day otherwise), and empty strings mark unset prices.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock.components

data class StockFilterPanelParamView(
    val dateType: String = "收车日期",
    val startInuseDate: String = "----/--",
    val endInuseDate: String = "----/--",
    val startDate: String = "----/--/--",
    val endDate: String = "----/--/--",
    val selectAll: Boolean = false,
    val startPrice: String = "",
    val endPrice: String = ""
)
