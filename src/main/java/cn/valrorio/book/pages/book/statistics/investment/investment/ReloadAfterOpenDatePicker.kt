package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.core.utils.Logger

// Reloads the investment list, tagging the request as coming from the dialog.
private suspend fun reloadAfterOpenDatePicker(
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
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
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
    logger: Logger,
    smoothList: SmoothPagedListDataSource<InvestmentListItem>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    billType: MutableState<String>
) = reload(
    loading = loading,
    refreshing = refreshing,
    pageIndex = pageIndex,
    total = total,
    showMore = showMore,
    book = book,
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
    logger = logger,
    smoothList = smoothList,
    dateType = dateType,
    startDate = startDate,
    endDate = endDate,
    billType = billType,
    reason = "dialog"
)
