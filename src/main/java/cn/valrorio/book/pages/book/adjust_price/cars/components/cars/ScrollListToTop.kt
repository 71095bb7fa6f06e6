/*
 * Hides the keyboard, then animates the list back to its first item.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.common.utils.Uni

private suspend fun scrollListToTop(listState: LazyListState) {
  Uni.hideKeyboard()
  listState.animateScrollToItem(0)
}
