/*
 * Syncs the query parameters through `syncCashbookParam` and then loads the first page in NORMAL
 * mode through `loadCashbookFirstPage`. This uses a different sync and load pair from the initial
 * and refresh paths. There is no active or loaded guard, so each call repeats both steps.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill

suspend fun reloadCashbookStockFirstPage(
    param: MutableState<StockStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<StockStatCondition>,
    summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>
) {
    // The sync runs before the load, so the first page is requested with the parameters as they
    // stand after syncing.
    syncCashbookParam(param)
    // `param` is this function's first parameter but goes in sixth here, matching the callee's
    // order, so keep both lists aligned when editing either.
    loadCashbookFirstPage(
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
        LoadMode.NORMAL
    )
}
