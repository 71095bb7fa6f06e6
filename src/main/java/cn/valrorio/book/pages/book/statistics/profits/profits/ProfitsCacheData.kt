/*
 * Immutable snapshot of profits state: date and filter choices, summary statistics and member
 * rows.
 */
package cn.valrorio.book.pages.book.statistics.profits.profits

import cn.valrorio.book.pages.book.statistics.profits.profits.statistics.ProfitsStatisticsData

/**
 * Omitted dates come from currentMonthStart and currentMonthEnd on each construction; options
 * defaults to a list holding only positive's default.
 */
internal data class ProfitsCacheData(
    val loaded: Boolean = false,
    val dateType: String = "销售日期",
    val startDate: String = currentMonthStart(),
    val endDate: String = currentMonthEnd(),
    val positive: String = "全部",
    val options: List<String> = listOf("全部"),
    val summary: ProfitsStatisticsData = ProfitsStatisticsData(),
    val list: List<ProfitMemberData> = emptyList()
)
