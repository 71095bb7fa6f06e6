/*
 * Suspends while animating the list back to its first item.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
