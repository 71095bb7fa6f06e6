/*
 * Renders the bill at a given list index inside a return-shake box. A shake is armed only for the
 * row whose key matches the panel state's pending key. When that shake starts, the current shake
 * tick is reported first and this row's key second.
 */
package cn.valrorio.book.pages.book.tips.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.models.Bill

@Composable
internal fun LazyItemScope.IndexedItemContent(
    index: Int,
    items: List<Bill>,
    panelType: String,
    state: TipsCarsPanelState,
    onShakeRunning: (Long) -> Unit,
    onShakeStart: (String) -> Unit,
    onItemClick: (Bill) -> Unit,
    showChuruStatus: Boolean,
    status: String,
    lineColor: Color
) {
    val item = items[index]
    val itemShakeKey = tipsShakeKey(item, panelType)
    // The row shakes only when it is the pending one, a tick above 0 has been issued, that tick
    // has not been consumed yet, and no shake is already running; for example, tick 5 with
    // consumed 5 stays still.
    val shouldShakeThisItem = state.pendingShakeKey == itemShakeKey &&
        state.itemReturnShakeTick > 0L &&
        state.consumedReturnShakeTick != state.itemReturnShakeTick &&
        !state.returnShakeRunning
    val onShakeRunningCallback = remember(onShakeRunning, state) {
        ShakeRunningCallback(onShakeRunning, state)
    }
    val onShakeStartCallback = remember(onShakeStart, itemShakeKey) {
        ShakeStartCallback(onShakeStart, itemShakeKey)
    }
    ReturnShakeBox(
        trigger = state.itemReturnShakeTick,
        active = shouldShakeThisItem,
        dedupeKey = itemShakeKey,
        onShakeStart = {
            onShakeRunningCallback()
            onShakeStartCallback()
        },
    ) {
        TipsCarsItemContent(
            onItemClick = onItemClick,
            item = item,
            state = state,
            showChuruStatus = showChuruStatus,
            status = status,
            lineColor = lineColor
        )
    }
}
