/*
 * Immutable per-user record with portrait, nickname, count and money fields kept as strings, plus
 * two flag, label and value groups for profit.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all.components

data class StatisticsHecheItem(
    val portrait: String = "",
    val nickname: String = "",
    val userId: Long = 0,
    val count: String = "",
    val stockPerDay: String = "",
    val allMoney: String = "",
    val showAllProfit: Boolean = false,
    val allProfitName: String = "",
    val allProfit: String = "",
    val showProfit: Boolean = false,
    val profitName: String = "",
    val profit: String = "",
)
