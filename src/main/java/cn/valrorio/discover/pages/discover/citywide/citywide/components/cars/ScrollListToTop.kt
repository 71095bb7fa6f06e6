package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends while the list animates to its first item. Call it from a coroutine.
 */
internal suspend fun scrollListToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
