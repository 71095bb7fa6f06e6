/*
 * Raises a pressed flag on the first down and keeps it until the press ends. It listens in the
 * Initial pass and ignores prior consumption, so it sees the touch before child handlers do.
 */
package cn.valrorio.shop.pages.shop.manage.setting

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange

// Keeps the pressed flag set until the pointer is released, lost, or moved beyond the touch slop.
private suspend fun AwaitPointerEventScope.awaitImmediatePress(immediatePressed: MutableState<Boolean>) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    immediatePressed.value = true
    try {
        val touchSlop = viewConfiguration.touchSlop
        var totalDragOffset = Offset.Zero
        while (true) {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            // Ends the press once the original pointer is missing from an event.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            totalDragOffset += change.positionChange()
            // Movement is summed across events, so slow drift adds up. With a slop of 8, three 3px
            // moves in one direction total 9 and end the press.
            if (totalDragOffset.getDistance() > touchSlop) break
        }
    } finally {
        // Runs on cancellation too, so the flag cannot stay set.
        immediatePressed.value = false
    }
}
