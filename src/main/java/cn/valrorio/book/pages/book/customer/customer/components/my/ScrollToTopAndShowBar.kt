/*
 * Scrolls the list to item 0, clears the go-to-top flag, then calls emitPageBar with true.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun scrollToTopAndShowBar(
    listState: LazyListState,
    isShowGoTop: MutableState<Boolean>,
    selected: Boolean,
    barVisible: MutableState<Boolean>,
    latestOnPageBarVisibilityChange: State<(Boolean) -> Unit>
) {
    // Suspends until the scroll ends; if cancelled, the two later steps are skipped.
    listState.animateScrollToItem(0)
    isShowGoTop.value = false
    emitPageBar(selected, barVisible, latestOnPageBarVisibilityChange, true)
}
