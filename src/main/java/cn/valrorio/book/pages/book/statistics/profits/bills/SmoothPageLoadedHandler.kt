/*
 * Callback object for a paged list that has just loaded a page: it forwards the page, its index
 * and the shared data source, condition, page counter, last-page flag and bill list holders to the
 * page-loaded handler.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

class SmoothPageLoadedHandler(
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val condition: MutableState<SoldCondition>,
    private val pageNum: MutableIntState,
    private val lastPage: MutableState<Boolean>,
    private val billList: MutableState<List<Bill>>
) : (Int, SmoothPagedListPage<Bill>) -> Unit {
    /**
     * Holds no state of its own; every update goes through the holders shared with the page, so
     * one instance serves all loads.
     */
    override fun invoke(index: Int, page: SmoothPagedListPage<Bill>) {
        ProfitsBillsPageContent_onSmoothPageLoaded(smoothList, condition, pageNum, lastPage, billList, index, page)
    }
}
