/*
 * Adapts the page-loaded handler to a `(page, result)` callback. It captures the list source and
 * the three states that `onCashbookSmoothPageLoaded` updates, so the caller supplies only the page
 * number and its result.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

class CashbookSmoothPageLoaded(
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val billList: MutableState<List<Bill>>,
    private val pageNum: MutableIntState,
    private val lastPage: MutableState<Boolean>
) : (Int, SmoothPagedListPage<Bill>) -> Unit {
    /**
     * Forwards the captured state first and the callback's own two arguments last, in the order
     * `onCashbookSmoothPageLoaded` takes them.
     */
    override fun invoke(page: Int, result: SmoothPagedListPage<Bill>) {
        onCashbookSmoothPageLoaded(smoothList, billList, pageNum, lastPage, page, result)
    }
}
