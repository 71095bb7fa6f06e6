/*
 * Holds per-user display data, with every figure kept as a string. Each of the two flags goes with
 * its own name and value pair, and every field defaults to empty, zero or false.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock.components

data class StatisticsHecheItem(
    val portrait: String = "",
    val nickname: String = "",
    val userId: Long = 0L,
    val count: String = "",
    val stockPerDay: String = "",
    val allMoney: String = "",
    val showAllProfit: Boolean = false,
    val allProfitName: String = "",
    val allProfit: String = "",
    val showProfit: Boolean = false,
    val profitName: String = "",
    val profit: String = ""
)
