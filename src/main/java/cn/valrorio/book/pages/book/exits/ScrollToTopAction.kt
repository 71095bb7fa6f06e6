/*
 * Suspends while listState animates to the first item, so it must be called from a coroutine.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.foundation.lazy.LazyListState

private class ScrollToTopAction(private val listState: LazyListState) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(0)
    }
}
