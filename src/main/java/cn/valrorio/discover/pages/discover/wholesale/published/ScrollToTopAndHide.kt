/*
 * Animates the list back to item 0 and hides the go-to-top button only after that scroll finishes.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

private suspend fun scrollToTopAndHide(
    listState: LazyListState,
    isShowGoTop: MutableState<Boolean>
) {
    listState.animateScrollToItem(0)
    isShowGoTop.value = false
}
