/*
 * Reloads the first page of the bill list in response to an observed event, using a load mode
 * fixed at construction. It keeps no state of its own and forwards the caller's Compose state
 * objects to syncParam and then loadFirstPage, so results show up in those shared states rather
 * than as a return value.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData

/**
 * 响应观察到的事件：同步筛选参数后按给定模式重新加载首页。
 */
internal class CashbookObserverLoader(
    private val mode: LoadMode,
    private val param: MutableState<StockFilterParams>,
    private val searchText: MutableState<String>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val pendingLoadMode: MutableState<LoadMode>,
    private val refreshing: MutableState<Boolean>,
    private val statLoading: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<ExitsStockCondition>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
    private val statistics: MutableState<StockStatisticsData>
) {
    /**
     * Suspends until loadFirstPage returns, so it must be called from a coroutine.
     */
    suspend fun load() {
        // Runs before loadFirstPage so that any change it makes to param or searchText is already
        // in place when the first page is requested.
        syncParam(param, searchText)
        // The mode comes from the constructor here, while the two handlers in this package always
        // pass LoadMode.NORMAL.
        loadFirstPage(
            smoothList = smoothList,
            loading = loading,
            loadingMore = loadingMore,
            pendingLoadMode = pendingLoadMode,
            refreshing = refreshing,
            statLoading = statLoading,
            pageNum = pageNum,
            param = param,
            condition = condition,
            billList = billList,
            lastPage = lastPage,
            statistics = statistics,
            searchText = searchText,
            loadMode = mode
        )
    }
}
