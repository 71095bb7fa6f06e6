/*
 * Animates the list back to its first item, suspending until the animation ends.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollListToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
