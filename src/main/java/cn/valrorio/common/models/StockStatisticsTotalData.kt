/*
 * Today's and this month's car totals: counts are Ints, while cost and profit amounts are Strings
 * defaulting to "0".
 */
package cn.valrorio.common.models

data class StockStatisticsTotalData(
    var todayGetCars: Int = 0,
    var todayAllCost: String = "0",
    var monthGetCars: Int = 0,
    var monthAllCost: String = "0",
    var todaySoldCars: Int = 0,
    var todayAllProfit: String = "0",
    var monySoldCars: Int = 0,
    var monthAllProfit: String = "0"
)
