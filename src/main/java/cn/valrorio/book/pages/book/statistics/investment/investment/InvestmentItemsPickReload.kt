/*
 * Reloads the investment page by passing every state holder it receives straight to
 * investmentPageContentReload and adding a fixed source of "dialog". The function has no logic of
 * its own. The MutableState and MutableIntState holders are shared objects, not copies. Any writes
 * the shared reload makes to the list, paging, summary or filter holders therefore reach the same
 * state the caller's UI observes.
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
 * Each parameter is forwarded unchanged under the same name. A new state holder has to be added
 * both here and in the call below, or the shared reload will not see it.
 */
internal suspend fun investmentItemsPickReload(
    smoothList: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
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
    list: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    isLastPage: MutableState<Boolean>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>
) {
    // Suspends until the shared reload returns. The only argument not taken from the caller is
    // source, which is always "dialog" here.
    investmentPageContentReload(
        smoothList = smoothList,
        logger = logger,
        loading = loading,
        refreshing = refreshing,
        pageIndex = pageIndex,
        total = total,
        showMore = showMore,
        book = book,
        billType = billType,
        dateType = dateType,
        startDate = startDate,
        endDate = endDate,
        account = account,
        selectedPayTypeAccountId = selectedPayTypeAccountId,
        checked = checked,
        persons = persons,
        payPersons = payPersons,
        items = items,
        list = list,
        summary = summary,
        summaryVersion = summaryVersion,
        payTypes = payTypes,
        payTypeOptions = payTypeOptions,
        isLastPage = isLastPage,
        selectedList = selectedList,
        source = "dialog"
    )
}
