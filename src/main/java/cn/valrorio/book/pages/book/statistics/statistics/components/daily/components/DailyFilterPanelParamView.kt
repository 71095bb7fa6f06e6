/*
 * Holds the daily filter panel's values as display text, plus one select-all flag.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily.components

/**
 * Being a data class, changes go through copy() and equality compares every field.
 */
data class DailyFilterPanelParamView(
    val dateTypeText: String = "收支日期",
    val startDate: String = "----/--/--",
    val endDate: String = "----/--/--",
    val selectAll: Boolean= false,
    val startPrice: String = "",
    val endPrice: String = "",
    val saleTypeText: String = "全部"
)
