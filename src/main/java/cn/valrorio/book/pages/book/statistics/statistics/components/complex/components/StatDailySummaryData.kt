/*
 * Daily summary of sales, costs and refunds as preformatted strings with unit suffixes, plus two
 * line-item lists; every field has a zero or empty default.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

data class StatDailySummaryData(
    val count: String = "0笔",
    val allSale: String = "0元",
    val allCost: String = "0元",
    val allProfit: String = "0元",
    val allProfitVal: Double = 0.0,
    val costItems: String = "0项",
    val costCount: String = "0笔",
    val saleItems: String = "0项",
    val saleCount: String = "0笔",
    val refundCost: String = "0元",
    val refundCostCount: String = "0笔",
    val refundSale: String = "0元",
    val refundSaleCount: String = "0笔",

    val list: List<StatStatisticsDailyLineItem> = listOf(),
    val list2: List<StatStatisticsDailyLineItem> = listOf()
)
