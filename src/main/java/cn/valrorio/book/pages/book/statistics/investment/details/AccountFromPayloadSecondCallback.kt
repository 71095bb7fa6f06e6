/*
 * Works like the first callback: calling it with a list of member stats passes that list and both
 * held states to rebuildStatistics.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.MutableState

internal class AccountFromPayloadSecondCallback(
    private val allMoneyDelegate: MutableState<Double>,
    private val ratioRowsDelegate: MutableState<List<InvestmentRatioRow>>,
) : (List<InvestmentUserStat>) -> Unit {
    override fun invoke(list: List<InvestmentUserStat>) {
        rebuildStatistics(allMoneyDelegate, ratioRowsDelegate, list)
    }
}
