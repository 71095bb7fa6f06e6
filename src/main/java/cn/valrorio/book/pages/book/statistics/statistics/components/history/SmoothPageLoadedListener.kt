/*
 * Adapts onSmoothPageLoaded to the two-argument (Int, SmoothPagedListPage<Bill>) callback shape.
 * It binds the paged data source, bill list, page counter and last-page flag, so the caller passes
 * only the request id and loaded page.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

class SmoothPageLoadedListener(
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val billList: MutableState<List<Bill>>,
    private val pageNum: MutableIntState,
    private val lastPage: MutableState<Boolean>,
) : (Int, SmoothPagedListPage<Bill>) -> Unit {

    /**
     * The requestId and page are appended after the bound state, unchanged.
     */
    override fun invoke(requestId: Int, page: SmoothPagedListPage<Bill>) {
        onSmoothPageLoaded(smoothList, billList, pageNum, lastPage, requestId, page)
    }
}
