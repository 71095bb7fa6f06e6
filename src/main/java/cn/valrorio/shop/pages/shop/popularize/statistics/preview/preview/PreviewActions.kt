/*
 * Suspending helpers that forward a refresh to PreviewPageState and scroll a lazy list back to its
 * start.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.preview

import androidx.compose.foundation.lazy.LazyListState

/**
 * 刷新预览记录状态。
 */
internal suspend fun refreshPreviewState(state: PreviewPageState) {
    state.refresh()
}

/**
 * 滚动到预览记录顶部。
 *
 * @param listState 列表状态。
 */
internal suspend fun scrollPreviewToTop(listState: LazyListState) {
    // Index 0 is the first item, and the call suspends until the animated scroll ends.
    listState.animateScrollToItem(0)
}
