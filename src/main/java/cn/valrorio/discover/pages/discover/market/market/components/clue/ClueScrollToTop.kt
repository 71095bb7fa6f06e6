/*
 * Suspends while animating the clue list back to its first item.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun clueScrollToTop(listState: LazyListState) = listState.animateScrollToItem(0)
