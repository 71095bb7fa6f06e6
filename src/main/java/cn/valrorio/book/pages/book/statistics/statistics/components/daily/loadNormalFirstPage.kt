/*
 * Runs the normal first-page load of the daily statistics panel. It syncs the query parameters,
 * then passes every display state to loadFirstPage in NORMAL mode to fill the summary, list and
 * paging states.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

/**
 * 执行日统计首屏加载逻辑。
 */
internal suspend fun loadNormalFirstPage(
  param: MutableState<DailyStatisticsParams>,
  smoothList: SmoothPagedListDataSource<DailyItemData>,
  loading: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  pageNum: MutableIntState,
  condition: MutableState<DailyStatisticsCondition>,
  summaryData: MutableState<DailySummaryData>,
  billList: MutableState<List<DailyItemData>>,
  lastPage: MutableState<Boolean>,
) {
/* 1.1 同步查询参数后统一通过 loadFirstPage 进入稳态分页首屏读取并回填展示状态 */
  syncParam(param)
  // syncParam must run first so loadFirstPage sees whatever it wrote into param; loadFirstPage
  // takes param after pageNum, unlike this function's own parameter order.
  loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage, LoadMode.NORMAL)
}
