/*
 * A suspending callable that animates the pager to the Stock tab's ordinal; call it from a
 * coroutine.
 */
package cn.valrorio.discover.pages.discover.books.bills

import androidx.compose.foundation.pager.PagerState

internal class ScrollToStockPage(val pagerState: PagerState) {
    suspend operator fun invoke() = pagerState.animateScrollToPage(BillsTab.Stock.ordinal)
}
