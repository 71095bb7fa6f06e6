/*
 * Runs an endless pointer loop that turns two-finger pinches into zoom factors and pans of the
 * center point, and one-finger drags into pans while zoomed past 1. The caller owns the two refs,
 * which carry the last distance and center from one event to the next; scaleValue is read once, so
 * it stays fixed for the whole loop.
 */
package cn.valrorio.discover.pages.discover.car_details

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.zoomTransform(
    previousDistance: Ref.FloatRef,
    previousCenter: Ref.ObjectRef<Offset?>,
    onTransform: (Float, Offset) -> Unit,
    scaleValue: Float
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        val activePointers = event.changes.filter { it.pressed }

        if (activePointers.size >= 2) {
            val p1 = activePointers[0].position
            val p2 = activePointers[1].position
            val distance = carDetailsDistanceTo(p1, p2)
            val center = Offset(
                x = (p1.x + p2.x) / 2f,
                y = (p1.y + p2.y) / 2f
            )

            // Zero means there is no previous frame, so the first two-finger event only seeds the
            // refs.
            if (previousDistance.element > 0f) {
                // For example, 150/100 gives 1.5; a zero or non-finite ratio becomes 1.
                val zoomChange = (distance / previousDistance.element)
                    .takeIf { it.isFinite() && it > 0f }
                    ?: 1f
                val panChange = previousCenter.element?.let { center - it } ?: Offset.Zero
                onTransform(zoomChange, panChange)
            }

            previousDistance.element = distance
            previousCenter.element = center
            event.changes.forEach { it.consume() }
        } else {
            // Resetting keeps a later pinch from comparing against a stale gesture.
            previousDistance.element = 0f
            previousCenter.element = null

            // A single pointer pans only while zoomed in
            if (scaleValue > 1f && activePointers.size == 1) {
                val pointer = activePointers[0]
                val panChange = pointer.position - pointer.previousPosition
                if (panChange != Offset.Zero) {
                    onTransform(1f, panChange)
                    pointer.consume()
                }
            }
        }
    }
}
