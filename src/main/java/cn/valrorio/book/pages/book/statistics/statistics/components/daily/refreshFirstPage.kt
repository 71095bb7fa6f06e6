package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

/**
 * 执行日统计刷新首屏加载逻辑。
 */
internal suspend fun refreshFirstPage(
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
/* 1.1 下拉刷新以刷新模式从第一页重新拉取 */
  loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage, LoadMode.REFRESH)
}
