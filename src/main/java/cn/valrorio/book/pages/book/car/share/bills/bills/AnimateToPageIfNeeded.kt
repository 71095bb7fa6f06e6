/*
 * Animates the pager to nextIndex only when a different page is currently shown.
 */
package cn.valrorio.book.pages.book.car.share.bills.bills

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToPageIfNeeded(pagerState: PagerState, nextIndex: Int) {
    if (pagerState.currentPage != nextIndex) {
        pagerState.animateScrollToPage(nextIndex)
    }
}
