/*
 * Adapts a suspend function of a CoroutineScope into a call that animates the given list back to
 * its first item, ignoring the scope it receives.
 */
package cn.valrorio.book.pages.book.assess.assess

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

private class ScrollToTopAction(
    private val listState: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scrollToTop(listState)
    }
}

private suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
