/*
 * Holds car, member and profit statistics as strings, each defaulting to "0" when unset.
 */
package cn.valrorio.book.pages.book.statistics.profits.profits.statistics

data class ProfitsStatisticsData(
    val cars: String = "0",
    val perProfit: String = "0",
    val allProfit: String = "0",
    val members: String = "0",
    val memberPerProfit: String = "0",
    val memberProfit: String = "0",
)
