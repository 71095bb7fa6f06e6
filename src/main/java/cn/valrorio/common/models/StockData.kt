/*
 * Holds one snapshot of stock figures, with amounts kept as strings and counts as integers, each
 * defaulting to zero.
 */
package cn.valrorio.common.models

/**
 * Every property is a mutable var with a default value, so StockData() with no arguments yields an
 * all-zero record whose fields can be filled in afterwards.
 */
data class StockData(
    var allMoney: String = "0",             // 总货值
    var perCost: String = "0",              // 单台成本
    var surplusCost: String = "0",          // 剩余进货金额
    var surplusSale: String = "0",          // 剩余销售金额
    var hecheCost: String = "0",
    var noHecheCost: String = "0",

    var cars: Int = 0,                     // 库存
    var per: String = "0",
    var allApproval: Int = 0,              // 审核中库存
    var allApprovalText: String = "0",

    var myCars: Int = 0,
    var allMonthProfit: String = "0",       // 本月利润
    var allMonthMoney: String = "0", )   // 本月收入
