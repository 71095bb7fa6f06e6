/*
 * Animates a lazy list back to its first item and suspends until it is done.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
