/*
 * Holds a statistics summary as ready-to-show text, with each amount already carrying its unit.
 * Alongside these are per-person amount lists, the two line-item lists and the heches list.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history.components

/**
 * Most text fields default to zero with their unit. allSale, paidSale, paidServiceCharge and
 * surplusSale default to an empty string instead.
 */
data class ComponentsStatStatisticsSummaryData(
    val stockCars: String = "0辆", //在库
    val allCost: String = "0元", //总收购
    val allCostHeche: String = "0元", //收购(合车)
    val payPersonCost: String = "0元",  //付款人>收购总计
    val payPersonCosts: List<StatisticsAmountItem> = emptyList(), // 付款人>收购详情
    val payeePersonSale: String = "0元", //收款人>销售总计
    val payeePersonSales: List<StatisticsAmountItem> = emptyList(), // 收款人>销售详情
    val paidCost: String = "0元", //收购 付款
    val surplusCost: String = "0元", //尚未付款
    val allSale: String = "",
    val paidSale: String = "", // 已收款
    val paidServiceCharge: String = "", //服务费
    val surplusSale: String = "", // 尚未收款
    val stockPerPrice: String = "0元", //平均收购价
    val stockPerDay: String = "0天", //平均天数
    val stockShortestDay: String = "0天", //最短天数
    val stockLongestDay: String = "0天", //最长天数
    val list: List<StatisticsLineItem> = emptyList(), // 收购扣款
    val list2: List<StatisticsLineItem> = emptyList(), // 服务费
    val heches: List<StatisticsHecheItem> = emptyList(), //合车车价
)
