/*
 * Holds a stock statistics summary as ready-to-display strings, grouping car counts, cost,
 * payment, sale and stock-day figures with per-person amount lists and line-item rows.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock.components

/**
 * Defaults show zero with a unit suffix, except the four sale fields from allSale to surplusSale,
 * which default to empty strings; every list defaults to empty.
 */
data class StockComponentsStatStatisticsSummaryData(
    val stockCars: String = "0辆",
    //总进价
    val allCost: String = "0元",
    //准确总进价
    val allCostHeche: String = "0元",
    //总付款
    val payPersonCost: String = "0元",
    //付款人统计
    val payPersonCosts: List<StatisticsAmountItem> = emptyList(),

    val payeePersonSale: String = "0元",
    val payeePersonSales: List<StatisticsAmountItem> = emptyList(),

    val paidCost: String = "0元",
    val surplusCost: String = "0元",
    val allSale: String = "",
    val paidSale: String = "",
    val paidServiceCharge: String = "",
    val surplusSale: String = "",
    val stockPerPrice: String = "0元",
    val stockPerDay: String = "0天",
    val stockShortestDay: String = "0天",
    val stockLongestDay: String = "0天",
    //进价部分
    val list: List<StatisticsLineItem> = emptyList(),
    //卖车部分
    val list2: List<StatisticsLineItem> = emptyList(),
    //核车部分
    val heches: List<StatisticsHecheItem> = emptyList()
)
