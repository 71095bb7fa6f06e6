/*
 * Holds two Long values, reload and account, both defaulting to zero.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

internal data class InvestmentEventTimeState(
    val reload: Long = 0,
    val account: Long = 0
)
