/*
 * Turns page loading into a suspending function object, so a paged list can ask for bills by page
 * number through the four shared state holders.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.SoldFilterParams

internal class RequestSmoothPageFunction(
    private val routeReady: MutableState<Boolean>,
    private val currentBookId: MutableState<Long>,
    private val filterParams: MutableState<SoldFilterParams>,
    private val memberTarget: MutableState<MemberTarget>
) : suspend (Int) -> SmoothPagedListPage<Bill> {
    /**
     * The holders themselves are passed, not their values, so changes made after construction stay
     * visible to each request.
     */
    override suspend fun invoke(pageNum: Int) =
        ProfitsBillsPageContent_requestSmoothPage(routeReady, currentBookId, filterParams, memberTarget, pageNum)
}
