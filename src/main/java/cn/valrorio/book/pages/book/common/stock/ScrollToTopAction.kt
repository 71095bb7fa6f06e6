/*
 * A suspending lambda object that smoothly scrolls the lazy list back to its first item when
 * launched in a coroutine.
 */
package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class ScrollToTopAction(
    private val listState: LazyListState,
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(0)
    }

}
