/*
 * Animates the pager to the given page index instead of jumping there directly.
 */
package cn.valrorio.discover.pages.discover.calculator

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToIndex(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
