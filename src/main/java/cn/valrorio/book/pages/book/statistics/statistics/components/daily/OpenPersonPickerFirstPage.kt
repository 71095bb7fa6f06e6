/*
 * Reloads the first list page and its summary when the selected person changes. It forwards the
 * caller's list source, loading flags, page counter, query states, summary and list to
 * loadFirstPage. It always uses the dialog loading mode.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

/**
 * 打开人员选择 - 重新加载第一页列表数据和统计数据
 * 人员变化时重新加载，使用弹窗加载模式
 */
suspend fun openPersonPickerFirstPage(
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
    // The order of the states here must match loadFirstPage's parameters, as in the other entry
    // points. Only the mode argument is named, and it is fixed to DIALOG.
    loadFirstPage(
        smoothList, loading, loadingMore, refreshing, pageNum,
        param, condition, summaryData, billList, lastPage,
        mode = LoadMode.DIALOG
    )
}
