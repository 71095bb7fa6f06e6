/*
 * Jumps the list to its first item at once, without animation.
 */
package cn.valrorio.book.pages.book.recycle

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) = listState.scrollToItem(0)
