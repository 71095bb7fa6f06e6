/*
 * Suspend block that animates the list back to its first item, returning once the scroll animation
 * completes.
 */
package cn.valrorio.book.pages.book.attendance.collect.askoff

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

private class AskoffScrollToTop(private val listState: LazyListState) : suspend (CoroutineScope.() -> Unit) {
    override suspend operator fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(0)
    }
}
