/*
 * On each emission, with the emitted value unread, snaps the visible item nearest the viewport
 * centre into place and then reports its logical index. The snap scrolls by that item's pixel
 * offset from centre while suppressScrollCallback is set. Afterwards the centre index is
 * recomputed from fresh layout info, clamped, mapped through pickerLogicalIndex, and passed to
 * onSelect only when it differs from the current selection.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollSettleCollector(
    private val items: List<PickerItem>,
    private val listState: LazyListState,
    private val shouldLoop: Boolean,
    private val itemHeightPx: Int,
    private val suppressScrollCallback: MutableState<Boolean>,
    private val currentSelectedIndex: State<Int>,
    private val currentOnSelect: State<(Int) -> Unit>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (items.isEmpty()) return
        val layoutInfo = listState.layoutInfo
        // Viewport midpoint in pixels, e.g. offsets 0 and 600 give 300.
        val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
        // Chooses the visible item whose centre lies closest to that midpoint; with nothing
        // visible the emission is dropped.
        val centerItem = layoutInfo.visibleItemsInfo.minByOrNull { itemInfo ->
            kotlin.math.abs((itemInfo.offset + itemInfo.size / 2) - viewportCenter)
        } ?: return
        val centerItemCenter = centerItem.offset + centerItem.size / 2
        // Scrolling by this offset moves the chosen item onto the centre; offsets of 1px or less
        // are left unsnapped.
        val drift = centerItemCenter - viewportCenter
        // Snap the item nearest the viewport center into place without triggering selection callbacks.
        if (kotlin.math.abs(drift) > 1) {
            // Set around the snap so scroll-driven selection stays quiet while the list animates;
            // it is cleared once animateScrollBy returns or is cancelled.
            suppressScrollCallback.value = true
            try {
                listState.animateScrollBy(drift.toFloat())
            } finally {
                suppressScrollCallback.value = false
            }
        }
        // Layout is read again because the snap moved the items; without looping the position is
        // clamped to 0..size-1 before mapping.
        val logicalIndex = pickerLogicalIndex(findCenterItemIndex(listState.layoutInfo, itemHeightPx).coerceIn(0, (if (shouldLoop) Int.MAX_VALUE else items.size) - 1), items.size, shouldLoop)
        if (logicalIndex != currentSelectedIndex.value) {
            currentOnSelect.value(logicalIndex)
        }
    }
}
