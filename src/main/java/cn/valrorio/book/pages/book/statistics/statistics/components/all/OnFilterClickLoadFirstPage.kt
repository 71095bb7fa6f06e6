/*
 * Reloads the first page of the all-bills list after a filter tap by delegating to
 * cashbookStatisticsAllPanelLoadFirstPage with the panel's state holders.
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
 * Each holder is passed through by name, so the callee works on the same objects the panel reads.
 * The only value chosen here is the fixed LoadMode.DIALOG. The function suspends until the callee
 * finishes and returns its result unchanged.
 */
internal suspend fun onFilterClickLoadFirstPage(
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<AllQueryParams>,
    condition: MutableState<AllCondition>,
    summaryData: MutableState<StatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
) = cashbookStatisticsAllPanelLoadFirstPage(
    smoothList = smoothList,
    loading = loading,
    loadingMore = loadingMore,
    refreshing = refreshing,
    pageNum = pageNum,
    param = param,
    condition = condition,
    summaryData = summaryData,
    billList = billList,
    lastPage = lastPage,
    loadMode = LoadMode.DIALOG,
)
