/*
 * Animates the pager to the given page, suspending until the animation ends.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
