/*
 * Holds filter panel settings: a date-type label, month and day date ranges defaulting to dash
 * placeholders, a select-all flag and empty price bounds.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

data class SoldFilterPanelParamView(
    val dateType: String = "销售日期",
    val startInuseDate: String = "----/--",
    val endInuseDate: String = "----/--",
    val startDate: String = "----/--/--",
    val endDate: String = "----/--/--",
    val selectAll: Boolean = false,
    val startPrice: String = "",
    val endPrice: String = "",
)
