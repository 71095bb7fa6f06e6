/*
 * Display-ready top summary of the complex statistics, with profit, cost and sold amounts for
 * complex, car and daily, plus counts, all held as strings with unit suffixes.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

data class StatComplexTopSummaryData(
    val complexProfit: String = "0元",
    val carProfit: String = "0元",
    val dailyProfit: String = "0元",
    val complexCost: String = "0元",
    val carCost: String = "0元",
    val dailyCost: String = "0元",
    val complexSold: String = "0元",
    val carSold: String = "0元",
    val dailySold: String = "0元",
    val soldCounts: String = "0辆",
    val stockCounts: String = "0辆",
    val dailyCount: String = "0笔",
)
