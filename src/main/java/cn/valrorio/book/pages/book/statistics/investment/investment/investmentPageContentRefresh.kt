/*
 * Refreshes the investment page by forwarding every state holder it receives, in the same order,
 * to investmentPageContentReload, adding only the mode string "refresh". The reload therefore
 * works on the same loading and refreshing flags, paging counters, filters, list, summary and
 * version counter, pay-type data and selected tags as the rest of the page. Because the function
 * is suspend and inline, its body runs in the caller's coroutine.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.core.utils.Logger

/**
 * All arguments are passed by position and many share a type, such as the String? states, so a
 * reordering here or in investmentPageContentReload still compiles but mixes up the states.
 */
private suspend inline fun investmentPageContentRefresh(
	smoothList: SmoothPagedListDataSource<InvestmentListItem>,
	logger: Logger,
	loading: MutableState<Boolean?>,
	refreshing: MutableState<Boolean?>,
	pageIndex: MutableIntState,
	total: MutableIntState,
	showMore: MutableState<Boolean?>,
	book: MutableState<InvestmentBook?>,
	billType: MutableState<String>,
	dateType: MutableState<String?>,
	startDate: MutableState<String?>,
	endDate: MutableState<String?>,
	account: MutableState<InvestmentAccount?>,
	selectedPayTypeAccountId: MutableState<Long?>,
	checked: MutableState<String?>,
	persons: MutableState<List<InvestmentPerson>>,
	payPersons: MutableState<List<InvestmentPerson>>,
	items: MutableState<List<String>>,
	list: MutableState<List<InvestmentListItem>>,
	summary: MutableState<InvestmentStatSummaryData>,
	summaryVersion: MutableIntState,
	payTypes: MutableState<List<String>?>,
	payTypeOptions: MutableState<List<InvestmentPayTypeOption>?>,
	isLastPage: MutableState<Boolean?>,
	selectedList: MutableState<List<InvestmentFilterSelectedTagItem>?>
): Unit = investmentPageContentReload(
	smoothList,
	logger,
	loading,
	refreshing,
	pageIndex,
	total,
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
	list,
	summary,
	summaryVersion,
	payTypes,
	payTypeOptions,
	isLastPage,
	selectedList,
	"refresh"
)
