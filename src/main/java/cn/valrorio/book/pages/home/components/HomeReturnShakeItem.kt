/*
 * Wraps a home-screen item's content in ReturnShakeBox and passes every argument through
 * unchanged.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.Composable
import cn.valrorio.common.components.ReturnShakeBox

@Composable
fun HomeReturnShakeItem(
    dedupeKey: String,
    itemReturnShakeTick: Long,
    active: Boolean,
    onShakeStart: () -> Unit = {},
    onShakeEnd: () -> Unit,
    content: @Composable () -> Unit
) {
    // itemReturnShakeTick becomes the trigger, and onShakeStart defaults to a no-op, so callers
    // must supply only onShakeEnd.
    ReturnShakeBox(
        trigger = itemReturnShakeTick,
        active = active,
        dedupeKey = dedupeKey,
        onShakeStart = onShakeStart,
        onShakeEnd = onShakeEnd,
        content = content
    )
}
