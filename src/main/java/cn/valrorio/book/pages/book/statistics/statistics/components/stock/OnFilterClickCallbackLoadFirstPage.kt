/*
 * Runs the same first-page load as onDateTypeClickLoadFirstPage, passing all ten state holders
 * straight to cashbookStatisticsStockPanelLoadFirstPage with LoadMode.DIALOG.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

suspend fun onFilterClickCallbackLoadFirstPage(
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
    // Nothing is checked or changed before this call, so any validation of param or condition
    // happens in the callee. Because the function suspends, it returns only once the callee has
    // returned.
    cashbookStatisticsStockPanelLoadFirstPage(
        smoothList, loading, loadingMore, refreshing,
        pageNum, param, condition, summaryData, billList, lastPage, LoadMode.DIALOG,
    )
}
