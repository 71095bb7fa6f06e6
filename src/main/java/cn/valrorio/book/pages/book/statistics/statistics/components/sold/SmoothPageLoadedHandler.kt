/*
 * Adapts onSmoothPageLoaded to a two-argument callback taking a page index and a loaded bill page,
 * capturing the data source and the bill list, page number and last-page holders.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

internal class SmoothPageLoadedHandler(
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val billList: MutableState<List<Bill>>,
    private val pageNum: MutableIntState,
    private val lastPage: MutableState<Boolean>,
) : (Int, SmoothPagedListPage<Bill>) -> Unit {
    /**
     * The per-call pageIndex and page are forwarded after the four captured holders.
     */
    override fun invoke(pageIndex: Int, page: SmoothPagedListPage<Bill>) {
        onSmoothPageLoaded(smoothList, billList, pageNum, lastPage, pageIndex, page)
    }
}
