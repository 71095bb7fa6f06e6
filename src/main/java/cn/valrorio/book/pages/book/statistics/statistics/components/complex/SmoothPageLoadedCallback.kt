/*
 * Callback of shape (Int, SmoothPagedListPage<Bill>) -> Unit that pairs each loaded page and its
 * index with the paging source, bill list, page counter and last-page flag, and passes all six to
 * onSmoothPageLoaded.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

class SmoothPageLoadedCallback(
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val billList: MutableState<List<Bill>>,
    private val pageNum: MutableIntState,
    private val lastPage: MutableState<Boolean>
) : (Int, SmoothPagedListPage<Bill>) -> Unit {
    override fun invoke(index: Int, page: SmoothPagedListPage<Bill>) {
        onSmoothPageLoaded(smoothList, billList, pageNum, lastPage, index, page)
    }
}
