/*
 * Animates the given lazy list back to its first item; it must be called from a coroutine.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.foundation.lazy.LazyListState

/**
 * 回到顶部
 */
internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
