/*
 * Holds overall cost, sale and earnings amounts, counts and approval figures, plus one
 * DailySectionData each for year, month, last month, week and today.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.MoneyInfo

data class DailyStatisticsData(
    val allCost: MoneyInfo = MoneyInfo("0", 0.0),
    val allSale: MoneyInfo = MoneyInfo("0", 0.0),
    val earnings: MoneyInfo = MoneyInfo("0", 0.0),
    val count: Int = 0,
    val allApproval: Int = 0,
    val allApprovalText: String = "",
    val year: DailySectionData = DailySectionData(),
    val month: DailySectionData = DailySectionData(),
    val lastMonth: DailySectionData = DailySectionData(),
    val week: DailySectionData = DailySectionData(),
    val today: DailySectionData = DailySectionData(),
)
