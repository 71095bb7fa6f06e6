/*
 * Sets a press flag on the first down and clears it once that pointer lifts, disappears or has
 * dragged past touch slop.
 */
package cn.valrorio.user.pages.user.course.course

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange

/**
 * 立即响应短按高亮，但只要滑动超过阈值就立刻释放。
 */
suspend fun AwaitPointerEventScope.trackImmediatePress(
    immediatePressed: MutableState<Boolean>
) {
    // Initial pass with requireUnconsumed false sees the down before children can consume it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    immediatePressed.value = true

    try {
        val touchSlop = viewConfiguration.touchSlop
        var totalDrag = Offset.Zero

        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            totalDrag += change.positionChange()
            // Moves add up across events, so slow drags still end the press.
            if (totalDrag.getDistance() > touchSlop) break
        }
    } finally {
        immediatePressed.value = false
    }
}
