/*
 * Holds one vehicle statistics summary as ready-to-display text. Each amount, count, rate and
 * duration is a string that already carries its unit, so it is not a number to compute with.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

/**
 * Most defaults are a formatted zero in the field's unit, such as 0元, 0.00% or 0天, and every list
 * defaults to empty. A no-argument instance therefore renders zeros. All fields are val, so
 * callers change values through the generated copy.
 */
data class StatVehicleSummaryData(
    val earnings: String = "0元",
    val remainEarnings: String = "",
    val myProfit: String = "0元",
    val myProfitPer: String = "0.00%",
    val profitPer: String = "0.00%",
    val saleCars: String = "0辆",
    val salePerPrice: String = "0元/辆",
    val perEarnings: String = "0元/辆",
    val payPersonCost: String = "0元",
    val payPersonCosts: List<StatStatisticsAmountItem> = emptyList(),
    val payeePersonSale: String = "0元",
    val payeePersonSales: List<StatStatisticsAmountItem> = emptyList(),
    val paidCost: String = "0元",
    val surplusCost: String = "0元",
    val paidSale: String = "0元",
    val paidServiceCharge: String = "",
    val surplusSale: String = "0元",
    val allSale: String = "0元",
    val allCost: String = "0元",
    val allCostHeche: String = "0元",
    val perCost: String = "0元/辆",
    val stockPerDay: String = "0天",
    val stockCars: String = "0辆",
    val stockPerPrice: String = "0元/辆",
    val stockShortestDay: String = "0天",
    val stockLongestDay: String = "0天",
    val allEarnings: String = "0元",
    val allCars: String = "0辆",
    val biggerStockCars: String = "0辆",
    val biggerStockCost: String = "0元",
    val stockRate: String = "0%/月",
    val moneyRate: String = "0%/月",
    val list: List<StatStatisticsLineItem> = emptyList(),
    val list2: List<StatStatisticsLineItem> = emptyList(),
    val heches: List<StatStatisticsHecheItem> = emptyList(),
)
