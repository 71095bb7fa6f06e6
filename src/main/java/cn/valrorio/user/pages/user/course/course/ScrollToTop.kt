/*
 * Animates the given lazy list back to its first item.
 */
package cn.valrorio.user.pages.user.course.course

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
