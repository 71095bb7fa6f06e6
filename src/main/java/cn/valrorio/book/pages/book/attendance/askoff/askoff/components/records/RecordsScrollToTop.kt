/*
 * Suspends while the given list state animates back to its first item.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records

import androidx.compose.foundation.lazy.LazyListState

internal class RecordsScrollToTop(
    private val listState: LazyListState,
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(0)
    }
}
