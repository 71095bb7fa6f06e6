/*
 * Animates a pager to the given tab index, suspending while it scrolls.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

import androidx.compose.foundation.pager.PagerState

// 滚动到指定 Tab 页
private suspend fun scrollToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
