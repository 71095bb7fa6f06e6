/*
 * Wraps rebuildStatistics as a function of one stats list, with the two target States fixed, so
 * the object can be passed around as a plain callback.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.MutableState

/** 把统计结果交给 [rebuildStatistics] 写回两个 State，自己不持有计算逻辑 */
private class InvestmentStatRebuilder(
    private val allMoneyState: MutableState<Double>,
    private val ratioRowsState: MutableState<List<InvestmentRatioRow>>,
) : (List<InvestmentUserStat>) -> Unit {
    override fun invoke(stats: List<InvestmentUserStat>) {
        rebuildStatistics(allMoneyState, ratioRowsState, stats)
    }
}
