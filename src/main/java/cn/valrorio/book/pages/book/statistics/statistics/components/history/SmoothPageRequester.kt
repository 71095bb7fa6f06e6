/*
 * Wraps the history query as the suspend page-number-to-page function the shared paged list
 * expects.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

/** 对接通用分页库的请求函数 */
internal fun smoothPageRequester(
	param: MutableState<HistoryQueryParams>
): suspend (Int) -> SmoothPagedListPage<Bill> {
	// Passes the state holder rather than its value, so each request sees the params it holds at
	// call time.
	return { requestPageNum ->
		requestSmoothPage(param, requestPageNum)
	}
}
