/*
 * Suspends until the animated scroll of listState to item 0 finishes, so it must be called from a
 * coroutine.
 */
package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
