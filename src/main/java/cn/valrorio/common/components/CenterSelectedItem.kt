/*
 * Jumps the list to the selected index without animation when the clamped center item differs from
 * it and no scroll is running; the suppress flag is raised around the jump and lowered in finally,
 * even on cancellation, so scroll observers ignore the jump.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * 选中项外部变化时，若视口中心项与选中项不一致且列表未在滚动中，
 * 直接定位到选中项以同步视觉状态。
 */
suspend fun centerSelectedItem(
    items: List<SelectSingleOptionItem>,
    listState: LazyListState,
    itemHeightPx: Int,
    safeSelectedIndex: Int,
    suppressScrollCallback: MutableState<Boolean>
) {
    if (items.isEmpty()) return
    val centerItemIndex = findSelectSingleCenterItemIndex(listState.layoutInfo, itemHeightPx).coerceIn(0, items.lastIndex)
    if (centerItemIndex == safeSelectedIndex || listState.isScrollInProgress) return
    writeSuppressScrollCallback(suppressScrollCallback, true)
    try {
        listState.scrollToItem(safeSelectedIndex)
    } finally {
        writeSuppressScrollCallback(suppressScrollCallback, false)
    }
}
