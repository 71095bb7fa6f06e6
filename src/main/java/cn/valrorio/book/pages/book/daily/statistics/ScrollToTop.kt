/*
 * Animates the list to index 0 and suspends until the scroll finishes, so it must be called from a
 * coroutine.
 */
package cn.valrorio.book.pages.book.daily.statistics

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
