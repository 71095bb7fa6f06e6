package cn.valrorio.shop.pages.shop.share.shop.components.cars

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends until the animated scroll to the first item finishes.
 */
internal suspend fun scrollListToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
