/*
 * Passes a reload straight to investmentPageContentReload with the paged list source, the logger
 * and every filter, paging and result state holder. It keeps no state and does no work before or
 * after that call. Because it is a suspend function, it needs a coroutine and returns only when
 * the reload call returns. The MutableState holders themselves are passed, not their values, so
 * anything the callee writes lands directly in the caller's state.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.core.utils.Logger

// Reloads the page data, tagging the reload as triggered by the picker dialog.
internal suspend fun openSimplePickerReloadFirst(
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
    selectedPayTypeAccountId: MutableState<Long?>,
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
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
) {
    // The arguments are positional, so their order must match the callee's parameter list exactly.
    // Many share a type: billType, dateType, startDate, endDate and checked are all
    // MutableState<String>. Swapping two of them would still compile, but the reload would then
    // filter on the wrong value. The trailing "dialog" is the only argument not taken from this
    // function's parameters.
    investmentPageContentReload(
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
        "dialog"
    )
}
