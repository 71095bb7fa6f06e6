/*
 * Animates the investment list back to its top.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends until the animated scroll reaches index 0, the first item.
 */
private suspend fun investmentPageContentScrollToTop(listState: LazyListState) = listState.animateScrollToItem(0)
