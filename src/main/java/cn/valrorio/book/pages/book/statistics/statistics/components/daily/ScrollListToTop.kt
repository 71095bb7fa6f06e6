/*
 * Animates the given lazy list back to its first item.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
