/*
 * Starts the stock statistics panel's first-page load by passing all of the caller's paging,
 * filter and list state to cashbookStatisticsStockPanelLoadFirstPage, with the mode fixed to
 * LoadMode.DIALOG.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

suspend fun onDateTypeClickLoadFirstPage(
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<StockStatQueryParams>,
    condition: MutableState<StockStatCondition>,
    summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
) {
    // Arguments are passed by position and unchanged, so their order must match the callee's
    // parameter list. The state holders are the caller's own objects, so any value the callee
    // writes into them is visible to the caller.
    cashbookStatisticsStockPanelLoadFirstPage(
        smoothList, loading, loadingMore, refreshing,
        pageNum, param, condition, summaryData, billList, lastPage, LoadMode.DIALOG,
    )
}
