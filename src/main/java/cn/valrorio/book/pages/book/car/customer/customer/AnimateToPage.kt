/*
 * Wraps PagerState.animateScrollToPage so a pager can be scrolled from a coroutine.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.pager.PagerState

/** 以默认动画参数将 pager 滚动到目标页。 */
internal suspend fun animateToPage(pagerState: PagerState, targetPage: Int) {
    pagerState.animateScrollToPage(targetPage)
}
