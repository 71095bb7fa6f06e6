/*
 * Suspends while the pager animates back to page 0; call it from a coroutine.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
