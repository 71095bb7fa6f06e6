/*
 * Suspending action that animates the list back to its first item.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

import androidx.compose.foundation.lazy.LazyListState

private class ScrollToTopAction(
    private val listState: LazyListState,
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(0)
    }
}
