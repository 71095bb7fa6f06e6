/*
 * Animates the given lazy list back to its first item whenever scrollToTop runs.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import androidx.compose.foundation.lazy.LazyListState

private class ScrollToTopAction(private val listState: LazyListState) {
    suspend fun scrollToTop() { listState.animateScrollToItem(0) }
}
