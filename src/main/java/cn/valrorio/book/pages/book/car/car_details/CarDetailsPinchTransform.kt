/*
 * Runs an endless pointer-event loop that turns two-finger pinches into zoom-and-pan callbacks and
 * single-finger drags into pan-only callbacks. The caller owns the two Ref holders, so the
 * previous finger distance and midpoint survive between events. scaleValue is a plain Float fixed
 * for the whole loop, so whether one-finger panning is on depends on the scale at the time of the
 * call.
 */
package cn.valrorio.book.pages.book.car.car_details

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.carDetailsPinchTransform(
    previousDistance: Ref.FloatRef,
    previousCenter: Ref.ObjectRef<Offset?>,
    onTransform: (Float, Offset) -> Unit,
    scaleValue: Float
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        val pressed = event.changes.filter { it.pressed }
        if (pressed.size >= 2) {
            val first = pressed[0].position
            val second = pressed[1].position
            val distance = carDetailsDistanceTo(first, second)
            val center = Offset((first.x + second.x) / 2f, (first.y + second.y) / 2f)
            // A distance of zero marks the first two-finger frame after a reset, so it only
            // records a baseline. Example: fingers 100 px apart, then 120 px apart, give a zoom of
            // 1.2.
            if (previousDistance.element > 0f) {
                val rawZoom = distance / previousDistance.element
                // This falls back to 1 if the ratio is NaN, infinite or not positive.
                val zoom = if (rawZoom.isFinite() && rawZoom > 0f) rawZoom else 1f
                val pan = previousCenter.element?.let { center - it } ?: Offset.Zero
                onTransform(zoom, pan)
            }
            previousDistance.element = distance
            previousCenter.element = center
            // All changes are consumed, including those of any third finger.
            event.changes.forEach { change -> change.consume() }
        } else {
            // The baseline is cleared so that the next pinch does not zoom against a stale
            // distance.
            previousDistance.element = 0f
            previousCenter.element = null
            // With one finger, a drag pans only when zoomed in, and the event is left unconsumed
            // otherwise.
            if (scaleValue > 1f && pressed.size == 1) {
                val pointer = pressed[0]
                val delta = pointer.position - pointer.previousPosition
                if (delta != Offset.Zero) {
                    onTransform(1f, delta)
                    pointer.consume()
                }
            }
        }
    }
}
