/*
 * Reads one pointer gesture on a mask and calls the latest click callback only for a tap that ends
 * without moving past the threshold.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

/**
 * 仅在真正 Tap（移动未超过阈值）时回调遮罩点击。
 */
private suspend fun AwaitPointerEventScope.awaitMaskTapOrMove(
    maskTapMaxMovementPx: Float,
    currentOnMaskClick: State<() -> Unit>
) {
    // The press is accepted even if a child already consumed it, and it is consumed here.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var moved = false

    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer is missing from an event, the gesture ends with no click.
        val current = event.changes.firstOrNull { it.id == down.id } ?: return
        val dx = abs(current.position.x - down.position.x)
        val dy = abs(current.position.y - down.position.y)
        // Once either axis passes the threshold, the flag stays set: with a 10 px threshold,
        // dragging 12 px and then back still counts as moved.
        if (dx > maskTapMaxMovementPx || dy > maskTapMaxMovementPx) {
            moved = true
        }

        val released = current.previousPressed && !current.pressed
        current.consume()

        if (!current.pressed) {
            if (released && !moved) {
                // The State is read at release time, so the newest callback runs.
                currentOnMaskClick.value.invoke()
            }
            break
        }
    }
}
