/*
 * Builds the page-fetch lambda that the smooth paged list calls, forwarding each page number and
 * param to requestSmoothPage.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

/**
 * 构建平滑分页需要的分页请求函数。
 */
internal fun smoothPageRequester(
  param: MutableState<ComplexQueryParams>
): suspend (Int) -> SmoothPagedListPage<Bill> {
  // The lambda captures the MutableState itself, not its value, so later changes to param reach
  // requestSmoothPage.
  return { page -> requestSmoothPage(param, page) }
}
