/*
 * Adapts the cashbook page request to a suspend function of the page number, so it can be passed
 * where a `suspend (Int) -> SmoothPagedListPage<Bill>` loader is expected.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

class CashbookRequestSmoothPage(
    private val param: MutableState<StockStatQueryParams>
) : suspend (Int) -> SmoothPagedListPage<Bill> {
    /**
     * Passes the state holder itself rather than its current value, so each call reaches whatever
     * `param` holds at that moment.
     */
    override suspend fun invoke(page: Int): SmoothPagedListPage<Bill> {
        return requestCashbookSmoothPage(param, page)
    }
}
