package cn.valrorio.common.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * 存在待滚动索引时，将其（以 items.lastIndex 钳位）平滑滚动至视口，完成后清除待滚动索引。
 */
internal suspend fun animatePendingScroll(
    items: List<SelectSingleOptionItem>,
    listState: LazyListState,
    pendingScrollIndex: MutableState<Int?>,
    suppressScrollCallback: MutableState<Boolean>
) {
    val targetIndex = readPendingScrollIndex(pendingScrollIndex) ?: return
    try {
        if (items.isNotEmpty()) {
            // Suppress callbacks during the animation so intermediate indices are not reported as
            // selections.
            writeSuppressScrollCallback(suppressScrollCallback, true)
            // The pending index may be stale after items shrink, so clamp it before animating.
            listState.animateScrollToItem(targetIndex.coerceIn(0, items.lastIndex))
        }
    } finally {
        // Cleared even when items are empty, so a stale request never fires later; a newer request
        // that cancelled this one keeps its own flag and index.
        if (readPendingScrollIndex(pendingScrollIndex) == targetIndex) {
            writeSuppressScrollCallback(suppressScrollCallback, false)
            writePendingScrollIndex(pendingScrollIndex, null)
        }
    }
}
