/*
 * Animates the list back to item 0, then hides the go-top button and forces the page bar visible.
 * Both updates wait until the suspending scroll has finished.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun scrollToTopAndShowBar(
    listState: LazyListState,
    isShowGoTop: MutableState<Boolean>,
    selected: Boolean,
    barVisible: MutableState<Boolean>,
    latestOnPageBarVisibilityChange: State<(Boolean) -> Unit>,
) {
    listState.animateScrollToItem(index = 0)
    isShowGoTop.value = false
    emitShowBar(selected, barVisible, latestOnPageBarVisibilityChange, forceShow = true)
}
