/*
 * Scrolls the lazy list back to its first item with animation; the call suspends until the scroll
 * ends, so it must run inside a coroutine.
 */
package cn.valrorio.book.pages.book.attendance.askoff.records.components.records

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/**
 * "滚到顶"动作
 */
internal class ScrollToTopAction(
    private val listState: LazyListState,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        listState.animateScrollToItem(0)
    }
}
