/*
 * Animates the given lazy list back to its first item.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.cars

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
