/*
 * Animates the list back to its first item. Because the scroll suspends, it must be called from a
 * coroutine.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.foundation.lazy.LazyListState

internal class SelectChuruScrollToTop(
    private val listState: LazyListState,
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(0)
    }
}
