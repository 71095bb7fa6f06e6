/*
 * Animates the list to its first item and hides the go-top button only after the scroll finishes.
 */
package cn.valrorio.book.pages.book.statistics.account

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

private suspend fun scrollToTopAndHideGoTop(
    listState: LazyListState,
    showGoTop: MutableState<Boolean>,
) {
    listState.animateScrollToItem(0)
    showGoTop.value = false
}
