/*
 * Suspends while the list animates back to its first item, so it must be called from a coroutine.
 */
package cn.valrorio.discover.pages.discover.vin_records.components.error

import androidx.compose.foundation.lazy.LazyListState

/** 列表滚动跳到顶部 */
internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
