/*
 * Suspending action that scrolls the list to its first item with animation, ignoring the given
 * scope.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

/** 列表以动画方式滚动回第一项。 */
internal class ScrollToTopAction(
    private val listState: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(0)
    }
}
