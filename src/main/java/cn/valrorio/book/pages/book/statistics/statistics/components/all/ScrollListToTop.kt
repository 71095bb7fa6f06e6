/*
 * Suspends while the list animates back to its first item.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListToTop(listState: LazyListState) = listState.animateScrollToItem(0)
