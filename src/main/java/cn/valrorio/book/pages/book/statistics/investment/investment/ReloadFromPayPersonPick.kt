package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.core.utils.Logger

// Reloads the investment list after a pay person was picked in the dialog.
private suspend fun reloadFromPayPersonPick(
    smoothList: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    showMore: MutableState<Boolean>,

    book: MutableState<InvestmentBook>,
    billType: MutableState<String?>,
    dateType: MutableState<String>,
    startDate: MutableState<String?>,
    endDate: MutableState<String?>,
    account: MutableState<InvestmentAccount?>,
    selectedPayTypeAccountId: MutableState<Long?>,

    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>?>,

    list: MutableState<List<InvestmentListItem>?>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,

    isLastPage: MutableState<Boolean>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>?>
) = reload(
    smoothList, logger, loading, refreshing, pageIndex, total, showMore,
    book, billType, dateType, startDate, endDate, account, selectedPayTypeAccountId,
    checked, persons, payPersons, items, list, summary, summaryVersion, payTypes, payTypeOptions,
    isLastPage, selectedList, "dialog"
)
