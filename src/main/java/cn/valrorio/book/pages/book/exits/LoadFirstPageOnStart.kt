/*
 * Starts the screen's first page load in refresh mode by delegating to `loadFirstPage` with the
 * same state holders and `LoadMode.REFRESH`. As a suspend function it runs inside the caller's
 * coroutine and returns only when `loadFirstPage` returns. If the caller's coroutine is cancelled,
 * the load is cancelled too.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData

/** 以刷新模式加载第一页。 */
internal suspend fun loadFirstPageOnStart(
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pendingLoadMode: MutableState<LoadMode?>,
    refreshing: MutableState<Boolean>,
    statLoading: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<StockFilterParams>,
    condition: MutableState<ExitsStockCondition>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    statistics: MutableState<StockStatisticsData>,
    searchText: MutableState<String>
) {
    // The only thing this function adds is pinning `mode` to `REFRESH`. All thirteen holders reach
    // `loadFirstPage` unchanged.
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
        mode = LoadMode.REFRESH
    )
}
