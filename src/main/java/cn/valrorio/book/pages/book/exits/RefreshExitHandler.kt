/*
 * Handles a refresh request by loading the first page again in the normal mode, with the same
 * arguments as the reload handler. It keeps no state of its own: every value it reads or changes
 * lives in the MutableState and MutableIntState references shared with the caller.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData

/**
 * 处理出库页刷新请求。
 */
internal class RefreshExitHandler(
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val pendingLoadMode: MutableState<LoadMode>,
    private val refreshing: MutableState<Boolean>,
    private val statLoading: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val param: MutableState<StockFilterParams>,
    private val condition: MutableState<ExitsStockCondition>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
    private val statistics: MutableState<StockStatisticsData>,
    private val searchText: MutableState<String>
) {
    suspend fun refresh() {
        // No syncParam step comes before this call, so the load uses whatever param and searchText
        // hold when refresh runs, and the call suspends until loadFirstPage finishes.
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
            loadMode = LoadMode.NORMAL
        )
    }
}
