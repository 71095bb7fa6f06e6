package cn.valrorio.shop.pages.shop.car.sort

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends while the list animates back to its first item.
 */
suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
