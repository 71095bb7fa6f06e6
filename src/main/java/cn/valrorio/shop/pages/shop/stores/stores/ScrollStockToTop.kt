/*
 * Scrolls the outer container to its top first, then the inner list to item zero.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollStockToTop(parentScrollState: ScrollState, listState: LazyListState) {
  parentScrollState.animateScrollTo(0)
  listState.animateScrollToItem(0)
}
