package cn.valrorio.book.pages.book.statistics.statistics.components.daily.components

/**
 * 统计条目
 */
data class DailyStatisticsLineItem(
    val name: String = "",
    val money: String = "",
    val per: String = "",
    val count: String = ""
)
