/*
 * Holds one user's statistics row as ready-formatted strings; two flags decide whether each profit
 * figure and its label are shown.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

/**
 * With no arguments it gives blank strings, userId 0 and both profit blocks hidden.
 */
data class StatisticsHecheItem(
    val portrait: String = "",
    val nickname: String = "",
    val userId: Long = 0,
    /**
     * 台次
     */
    val count: String = "",

    val stockPerDay: String = "",
    /**
     * 成交额
     */
    val allMoney: String = "",

    /**
     * 售车盈亏 是否显示
     */
    val showAllProfit: Boolean = false,
    val allProfitName: String = "",
    val allProfit: String = "",

    /**
     * 运营盈亏 是否显示
     */
    val showProfit: Boolean = false,
    val profitName: String = "",
    val profit: String = "",
)
