/*
 * Groups cost, sale and earnings totals, each a MoneyInfo, for all time, this year, this month,
 * last month, this week and today, plus two integer counts; every property is mutable and defaults
 * to a new MoneyInfo or zero.
 */
package cn.valrorio.common.models

/**
 * The generated copy() is shallow, so a copy shares its MoneyInfo objects with the original.
 */
data class DailyData(
    var allCost: MoneyInfo = MoneyInfo(),
    var allSale: MoneyInfo = MoneyInfo(),
    var earnings: MoneyInfo = MoneyInfo(),
    var count: Int = 0,
    var allApproval: Int = 0,
    // 年
    var yearCost: MoneyInfo = MoneyInfo(),
    var yearSale: MoneyInfo = MoneyInfo(),
    var yearEarnings: MoneyInfo = MoneyInfo(),
    // 月
    var monthCost: MoneyInfo = MoneyInfo(),
    var monthSale: MoneyInfo = MoneyInfo(),
    var monthEarnings: MoneyInfo = MoneyInfo(),
    // 上个月
    var lastMonthCost: MoneyInfo = MoneyInfo(),
    var lastMonthSale: MoneyInfo = MoneyInfo(),
    var lastMonthEarnings: MoneyInfo = MoneyInfo(),
    // 周
    var weekCost: MoneyInfo = MoneyInfo(),
    var weekSale: MoneyInfo = MoneyInfo(),
    var weekEarnings: MoneyInfo = MoneyInfo(),
    // 天
    var todayCost: MoneyInfo = MoneyInfo(),
    var todaySale: MoneyInfo = MoneyInfo(),
    var todayEarnings: MoneyInfo = MoneyInfo()
)
