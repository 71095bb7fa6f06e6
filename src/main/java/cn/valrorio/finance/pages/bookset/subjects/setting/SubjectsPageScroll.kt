/*
 * Suspends while the pager animates to page index; call it from a coroutine.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
