/*
 * Suspends while animating the list back to its first item, returning once the scroll completes.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.foundation.lazy.LazyListState

/** 将售出列表滚动到顶部 */
internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
