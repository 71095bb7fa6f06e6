/*
 * Reloads the first page in REFRESH mode, passing every state straight through to
 * `cashbookStatisticsStockPanelLoadFirstPage`. Unlike the initial load, it has no active or loaded
 * guard and does not set a book id, sync parameters or fetch the role. Whatever `param` already
 * holds is used as it is.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

suspend fun refreshCashbookStockFirstPage(
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<StockStatQueryParams>,
    condition: MutableState<StockStatCondition>,
    summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>
) {
    // The arguments match the callee's parameter order one for one. Only the final mode differs
    // from the initial load's call.
    cashbookStatisticsStockPanelLoadFirstPage(
        smoothList,
        loading,
        loadingMore,
        refreshing,
        pageNum,
        param,
        condition,
        summaryData,
        billList,
        lastPage,
        LoadMode.REFRESH
    )
}
