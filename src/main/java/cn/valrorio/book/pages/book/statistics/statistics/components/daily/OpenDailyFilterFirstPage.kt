/*
 * Reloads the first page of the daily list and its summary after the filter changes. It forwards
 * every piece of caller-owned screen state to loadFirstPage in dialog loading mode. This function
 * holds no state of its own.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

/**
 * 打开日收支筛选 - 重新加载第一页列表数据和统计数据
 * 筛选参数变化时调用，使用弹窗加载模式
 */
suspend fun openDailyFilterFirstPage(
    smoothList: SmoothPagedListDataSource<DailyItemData>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<DailyStatisticsParams>,
    condition: MutableState<DailyStatisticsCondition>,
    summaryData: MutableState<DailySummaryData>,
    billList: MutableState<List<DailyItemData>>,
    lastPage: MutableState<Boolean>,
) {
    // Arguments are positional, so their order must match loadFirstPage's parameter list. Swapping
    // two same-typed Boolean states, such as loading and refreshing, would still compile but
    // update the wrong flag.
    loadFirstPage(
        smoothList, loading, loadingMore, refreshing, pageNum,
        param, condition, summaryData, billList, lastPage,
        mode = LoadMode.DIALOG
    )
}
