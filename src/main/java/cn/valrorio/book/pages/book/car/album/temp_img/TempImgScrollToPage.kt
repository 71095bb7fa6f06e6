/*
 * Animates the given pager to page index, suspending until scrolling finishes.
 */
package cn.valrorio.book.pages.book.car.album.temp_img

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(
    pagerState: PagerState,
    index: Int,
) = pagerState.animateScrollToPage(index)
