/*
 * Animates a lazy list back to its first item and suspends until the scroll ends.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
