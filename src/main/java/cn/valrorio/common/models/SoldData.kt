/*
 * Holds a sales summary whose values all start at zero: most are strings preset to "0", the car
 * and approval counts are Ints, and profit is a Boolean that defaults to false.
 */
package cn.valrorio.common.models

data class SoldData(
    var allMoney: String = "0",
    var myMoney: String = "0",
    var allMonthMoney: String = "0",
    var myMonthMoney: String = "0",
    var per: String = "0",
    var remainProfit: String = "0",
    var surplusCost: String = "0",
    var surplusSale: String = "0",
    var allCars: Int = 0,
    var getCars: Int = 0,
    var soldCars: Int = 0,
    var perDays: String = "0",
    var allApproval: Int = 0,
    var allApprovalText: String = "0",
    var profit: Boolean = false
)
