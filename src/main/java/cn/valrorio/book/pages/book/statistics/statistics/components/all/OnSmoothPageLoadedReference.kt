/*
 * Binds the bill list state, page counter and last-page flag to onSmoothPageLoaded, so callers
 * pass only the requested page number and the loaded page.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

internal class OnSmoothPageLoadedReference(
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val billList: MutableState<List<Bill>>,
    private val pageNum: MutableIntState,
    private val lastPage: MutableState<Boolean>
) {
    /**
     * Arguments are forwarded unchanged; onSmoothPageLoaded handles all the state updates.
     */
    operator fun invoke(requestedPage: Int, page: SmoothPagedListPage<Bill>) {
        onSmoothPageLoaded(smoothList, billList, pageNum, lastPage, requestedPage, page)
    }
}
