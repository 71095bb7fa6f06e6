/*
 * Animates the list back to its first item, index 0.
 */
package cn.valrorio.msg.pages.home

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(index = 0)
}
