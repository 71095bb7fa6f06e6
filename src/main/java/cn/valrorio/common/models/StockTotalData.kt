/*
 * Daily and monthly car counts plus cost and profit amounts as Strings, each defaulting to zero.
 */
package cn.valrorio.common.models

data class StockTotalData(
    var todayGetCars: Int = 0,
    var todayAllCost: String = "0",
    var monthGetCars:Int = 0,
    var monthAllCost:String = "0",
    var todaySoldCars:Int = 0,
    var todayAllProfit:String = "0",
    var monySoldCars: Int = 0,
    var monthAllProfit:String = "0"
)
