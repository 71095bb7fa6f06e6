/*
 * Animates a pager back to page 0, suspending until the animation ends.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
