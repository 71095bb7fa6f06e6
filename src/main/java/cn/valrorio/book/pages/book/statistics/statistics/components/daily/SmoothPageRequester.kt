/*
 * Wraps the daily statistics page request as a callable object bound to the live query parameter
 * state.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.DailyItemData

/**
 * 日统计稳态分页器页面请求器包装类，承载页面请求函数引用。
 *
 * @param param 日统计查询参数状态实时引用
 */
private class SmoothPageRequester(
  private val param: MutableState<DailyStatisticsParams>,
) {
  /**
   * Hands requestSmoothPage the state holder rather than a copy of its value, together with the
   * requested page index.
   */
  suspend operator fun invoke(page: Int): SmoothPagedListPage<DailyItemData> = requestSmoothPage(param, page)
}
