/*
 * Sets up a check-all action for the investment list by preparing a deferred request body, a
 * summary callback and a local list update, then passing all three with the logger to checkAll.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.core.utils.Logger

internal suspend inline fun investmentPageContentApplyCheckedResult(
	logger: Logger,
	showMore: MutableState<Boolean>,
	book: MutableState<InvestmentBook>,
	billType: MutableState<String>,
	dateType: MutableState<String>,
	startDate: MutableState<String>,
	endDate: MutableState<String>,
	account: MutableState<InvestmentAccount>,
	selectedPayTypeAccountId: MutableState<Long>,
	checked: MutableState<String>,
	persons: MutableState<List<InvestmentPerson>>,
	payPersons: MutableState<List<InvestmentPerson>>,
	items: MutableState<List<String>>,
	summary: MutableState<InvestmentStatSummaryData>,
	summaryVersion: MutableIntState,
	list: MutableState<List<InvestmentListItem>>,
	smoothList: SmoothPagedListDataSource<InvestmentListItem>,
	total: MutableIntState,
	pageIndex: MutableIntState,
	isLastPage: MutableState<Boolean>
) {
	// Request body without the item selection keys
	val params = {
		requestBody(
			showMore,
			book,
			billType,
			dateType,
			startDate,
			endDate,
			account,
			selectedPayTypeAccountId,
			checked,
			persons,
			payPersons,
			items,
			null,
			false
		) - "items" - "getItems"
	}
	// Rebuilds the loaded items from list.value and checked.value and passes the result, with
	// smoothList and the paging state, to the replace helper; both values are read when the lambda
	// runs, not here.
	val applyLocally = {
		InvestmentPageContent_replaceInvestmentItems(
			smoothList,
			list,
			total,
			pageIndex,
			isLastPage,
			applyCheckAllLocally(list.value, checked.value)
		)
	}
	// Nothing is requested or changed at this point; each update happens only if checkAll invokes
	// its lambda, and the request body then reflects the states at that moment.
	checkAll(
		params,
		{ summaryData: InvestmentStatSummaryData ->
			setSummary(summary, summaryVersion, summaryData)
		},
		applyLocally,
		logger
	)
}
