/*
 * A suspending callable that animates the pager to the Sold tab's ordinal; it must run inside a
 * coroutine.
 */
package cn.valrorio.discover.pages.discover.books.bills

import androidx.compose.foundation.pager.PagerState

internal class ScrollToSoldPage(val pagerState: PagerState) {
    suspend operator fun invoke() = pagerState.animateScrollToPage(BillsTab.Sold.ordinal)
}
