/*
 * Suspending action that animates the given list state back to item zero.
 */
package cn.valrorio.msg.pages.msg.message

import androidx.compose.foundation.lazy.LazyListState

private class ScrollToTopAction(
    private val listState: LazyListState,
) {
    suspend operator fun invoke() = listState.animateScrollToItem(0)
}
