/*
 * Starts a first-page load of history bills after a filter click by handing every paging, loading,
 * query and summary state holder to loadFirstPage. The caller owns these states and sees any
 * change loadFirstPage makes through the same instances.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

/**
 * Must run inside a coroutine, and returns only when loadFirstPage returns.
 */
internal suspend fun onFilterClickLoadFirstPage(
  smoothList: SmoothPagedListDataSource<Bill>,
  loading: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  pageNum: MutableIntState,
  param: MutableState<HistoryQueryParams>,
  condition: MutableState<HistoryCondition>,
  summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
  billList: MutableState<List<Bill>>,
  lastPage: MutableState<Boolean>,
) {
  // LoadMode.DIALOG is fixed here, so this entry point matches openPersonPickerLoadFirstPage
  // argument for argument.
  loadFirstPage(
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
}
