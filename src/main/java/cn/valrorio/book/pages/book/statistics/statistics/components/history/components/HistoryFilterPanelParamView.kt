/*
 * Filter panel values, with a dashed start-date pattern and blank price bounds.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history.components

data class HistoryFilterPanelParamView(
    val startDate: String = "----/--/--",
    val selectAll: Boolean = false,
    val startPrice: String = "",
    val endPrice: String = ""
)
