/*
 * Animates a lazy list back to its first item, suspending until the scroll completes.
 */
package cn.valrorio.book.pages.book.tips.components

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
