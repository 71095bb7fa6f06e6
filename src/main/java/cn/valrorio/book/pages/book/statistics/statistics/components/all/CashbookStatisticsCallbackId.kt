/*
 * Reloads the statistics panel's first page in dialog mode by handing every panel state holder to
 * loadFirstPage and doing nothing else.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/**
 * The holders are object references, so any writes loadFirstPage makes are seen by the caller once
 * this suspends and returns.
 */
suspend fun cashbookStatisticsCallbackId(
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<AllQueryParams>,
    condition: MutableState<AllCondition>,
    summaryData: MutableState<StatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>
) {
    // LoadMode.DIALOG is fixed here, so callers cannot choose another mode.
    loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
}
