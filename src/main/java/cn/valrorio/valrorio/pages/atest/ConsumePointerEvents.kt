/*
 * Runs a pointer loop that marks every change as consumed.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

// Consumes every pointer change on the final pass, forever.
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // The loop never returns; it ends only when the surrounding coroutine is cancelled.
    while (true) {
        // Final is the last pass, so other handlers see each event unconsumed before it is
        // consumed here.
        val event = awaitPointerEvent(PointerEventPass.Final)
        event.changes.forEach(PointerInputChange::consume)
    }
}
