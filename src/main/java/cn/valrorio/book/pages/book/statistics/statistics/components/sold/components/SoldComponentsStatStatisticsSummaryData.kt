/*
 * Holds one summary of sold-vehicle statistics as display-ready strings with units already
 * appended, plus lists of StatisticsAmountItem, StatisticsLineItem and StatisticsHecheItem
 * entries. Every field has a default, so a no-argument instance is valid: most strings default to
 * a zero with a unit, while remainEarnings and paidServiceCharge default to empty strings.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

/**
 * Because the numbers are stored as text, any arithmetic must parse them first. As a data class,
 * copy() can replace single fields and keep the rest, and equality compares all 24 fields.
 */
data class SoldComponentsStatStatisticsSummaryData(
    val saleCars: String = "0辆",           // 总计售出
    val earnings: String = "0元",            // 总毛利
    val remainEarnings: String = "",      // 剩余毛利
    val myProfitPer: String = "0%",         // 利润比例
    val myProfit: String = "0元",
    val stockPerDay: String = "0天",
    val perEarnings: String = "0元",
    val perCost: String = "0元",
    val salePerPrice: String = "0元",
    val allCostHeche: String = "0元",
    val payPersonCost: String = "0元",
    val payPersonCosts: List<StatisticsAmountItem> = emptyList(),
    val payeePersonSale: String = "0元",
    val payeePersonSales: List<StatisticsAmountItem> = emptyList(),
    val paidCost: String = "0元",           // 已付交易车辆成本
    val surplusCost: String = "0元",
    val paidSale: String = "0元",           // 已付车辆售价
    val paidServiceCharge: String = "",
    val surplusSale: String = "0元",       // 应收车辆售价
    val allSale: String = "0元",             // 总收取
    val allCost: String = "0元",             // 总计成本
    val list: List<StatisticsLineItem> = emptyList(),
    val list2: List<StatisticsLineItem> = emptyList(),
    val heches: List<StatisticsHecheItem> = emptyList()
)
