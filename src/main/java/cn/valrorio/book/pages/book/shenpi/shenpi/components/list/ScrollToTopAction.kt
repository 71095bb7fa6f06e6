/*
 * Animates the list back to its first item; the call suspends until the scroll ends or its
 * coroutine is cancelled.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class ScrollToTopAction(
    private val listState: LazyListState
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(0)
    }
}
