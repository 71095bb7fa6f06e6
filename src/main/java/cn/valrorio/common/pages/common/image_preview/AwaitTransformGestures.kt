/*
 * Runs an endless pointer loop. It turns two-finger pinches into scale and pan deltas, and
 * single-finger drags into pans while zoomed past 1x, reporting each through onTransform. The
 * caller-owned refs keep the last finger distance and midpoint between events. Any event with
 * fewer than two pressed pointers resets them.
 */
package cn.valrorio.common.pages.common.image_preview

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.awaitTransformGestures(
    previousDistance: Ref.FloatRef,
    previousCenter: Ref.ObjectRef<Offset?>,
    onTransform: (scaleDelta: Float, panDelta: Offset) -> Unit,
    scaleValue: Float,
) {
    // Never returns by itself; the loop ends only when the enclosing coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        val pressedPointers = event.changes.filter { it.pressed }

        when {
            // Pinch: scale by the change in finger distance, pan by the movement of their midpoint.
            pressedPointers.size >= 2 -> {
                val first = pressedPointers[0].position
                val second = pressedPointers[1].position
                val distance = first.distanceTo(second)
                val center = Offset((first.x + second.x) / 2f, (first.y + second.y) / 2f)
                // A distance of 0 means there is no earlier pinch sample, so a new pinch's first
                // event only records a baseline; for example, 100px then 150px gives scaleDelta
                // 1.5.
                if (previousDistance.element > 0f) {
                    val scaleDelta = distance / previousDistance.element
                    // NaN, infinite or zero ratios fall back to 1, meaning no scaling.
                    val effectiveScaleDelta = if (scaleDelta.isFinite() && scaleDelta > 0f) {
                        scaleDelta
                    } else {
                        1f
                    }
                    val panDelta = previousCenter.element?.let { previous ->
                        center - previous
                    } ?: Offset.Zero
                    onTransform(effectiveScaleDelta, panDelta)
                }
                previousDistance.element = distance
                previousCenter.element = center
                // Consumes every change in the event, including released pointers.
                event.changes.forEach { it.consume() }
            }

            // A single finger only pans while the image is zoomed in.
            else -> {
                previousDistance.element = 0f
                previousCenter.element = null
                // scaleValue is a value fixed at call time, so this check does not see zoom
                // changes made inside this loop.
                if (scaleValue > 1f && pressedPointers.size == 1) {
                    val change = pressedPointers[0]
                    val panDelta = change.position - change.previousPosition
                    if (panDelta != Offset.Zero) {
                        onTransform(1f, panDelta)
                        change.consume()
                    }
                }
            }
        }
    }
}
