/*
 * Animates the list back to its first item and suspends until the scroll animation finishes.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.stock

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
  listState.animateScrollToItem(0)
}
