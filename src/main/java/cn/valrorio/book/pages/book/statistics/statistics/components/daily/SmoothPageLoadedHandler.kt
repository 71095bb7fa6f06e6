/*
 * Wraps the daily statistics paginator's page-loaded callback in an object that keeps the shared
 * source, bill list, page number and last-page states, so callers supply only the page data.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.DailyItemData

/**
 * 日统计稳态分页器页面加载成功回写包装类，承载分页成功回调函数引用。
 */
private class SmoothPageLoadedHandler(
  private val smoothList: SmoothPagedListDataSource<DailyItemData>,
  private val billList: MutableState<List<DailyItemData>>,
  private val pageNum: MutableIntState,
  private val lastPage: MutableState<Boolean>,
) {
  /**
   * Forwards the page index and loaded page, along with the four kept states, to
   * onSmoothPageLoaded and returns its result.
   */
  operator fun invoke(page: Int, loadedPage: SmoothPagedListPage<DailyItemData>) = onSmoothPageLoaded(smoothList, billList, pageNum, lastPage, page, loadedPage)
}
