/*
 * A callable object holding two Compose states; each call with a member-stat list passes that list
 * and both states to rebuildStatistics.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.MutableState

internal class AccountFromPayloadFirstCallback(
    private val allMoneyDelegate: MutableState<Double>,
    private val ratioRowsDelegate: MutableState<List<InvestmentRatioRow>>,
) : (List<InvestmentUserStat>) -> Unit {
    override fun invoke(list: List<InvestmentUserStat>) {
        rebuildStatistics(allMoneyDelegate, ratioRowsDelegate, list)
    }
}
