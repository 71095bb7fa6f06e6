/*
 * Stores a new summary and increments its version counter, so readers of the counter see every
 * call as a change, even an equal summary.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData

internal fun investmentPageContentSetSummary(
	summary: MutableState<InvestmentStatSummaryData>,
	summaryVersion: MutableIntState,
	value: InvestmentStatSummaryData
) {
	summary.value = value
	summaryVersion.intValue++
}
