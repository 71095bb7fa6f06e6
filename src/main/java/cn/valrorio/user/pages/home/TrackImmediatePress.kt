/*
 * Sets a flag to true as soon as a pointer goes down, watching on the Initial pass before children
 * react. It clears the flag when that pointer lifts, leaves the event, or drags past touch slop.
 */
package cn.valrorio.user.pages.home

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange

private suspend fun AwaitPointerEventScope.trackImmediatePress(immediatePressed: MutableState<Boolean>) {
    // Because requireUnconsumed is false, the press still registers when a child has already
    // consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    immediatePressed.value = true
    try {
        val tapSlopPx = viewConfiguration.touchSlop
        var totalDrag = Offset.Zero
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                break
            }
            totalDrag += change.positionChange()
            if (totalDrag.getDistance() > tapSlopPx) {
                break
            }
        }
    } finally {
        // The finally block also clears the flag if the coroutine is cancelled mid-gesture.
        immediatePressed.value = false
    }
}
