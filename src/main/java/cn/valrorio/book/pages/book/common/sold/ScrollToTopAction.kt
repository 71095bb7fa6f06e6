/*
 * Suspends until the animated scroll to index 0 finishes, so it must be called from a coroutine.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.foundation.lazy.LazyListState

/**
 * 结构用途：将列表以动画滚动回第一项。
 */
private class ScrollToTopAction(
    private val listState: LazyListState
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(0)
    }
}
