/*
 * Builds a callback that passes each list of user stats, together with the total-money and
 * ratio-row states, to rebuildStatistics.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.MutableState

internal fun allAccountUpdatedListener(
    allMoneyState: MutableState<Double>,
    ratioRowsState: MutableState<List<InvestmentRatioRow>>
): (List<InvestmentUserStat>) -> Unit {
    return { userStats ->
        rebuildStatistics(allMoneyState, ratioRowsState, userStats)
    }
}
