/*
 * Sets a pressed flag the moment a pointer goes down and clears it once that pointer lifts, leaves
 * the event stream or drags past touch slop.
 */
package cn.valrorio.user.pages.user.uinfo.uinfo

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange

internal suspend fun AwaitPointerEventScope.trackImmediatePress(
    immediatePressed: MutableState<Boolean>,
) {
    // The Initial pass and requireUnconsumed = false let this fire before descendants handle the
    // down, even if it is already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    immediatePressed.value = true
    try {
        val touchSlop = viewConfiguration.touchSlop
        var total = Offset.Zero
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { pointerChange -> pointerChange.id == down.id }
            // Ends tracking on release or when the tracked pointer is absent from the event.
            if (change == null || !change.pressed) break
            // Movement adds up as a vector; with a slop of 8, moves of (5,0) then (4,0) reach 9
            // and end the loop.
            total += change.positionChange()
        } while (total.getDistance() <= touchSlop)
    } finally {
        // Runs on cancellation too, so the flag is reset when this tracking ends.
        immediatePressed.value = false
    }
}
