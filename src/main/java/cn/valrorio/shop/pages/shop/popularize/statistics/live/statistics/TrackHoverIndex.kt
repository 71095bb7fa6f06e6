/*
 * Pointer-input loop that maps each event to a hover index with resolveHoverIndex and reports it.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.live.statistics

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Reports the data index under the pointer while it is pressed, or -1 otherwise.
internal suspend fun AwaitPointerEventScope.trackHoverIndex(
    onHoverIndexChange: (Int) -> Unit,
    model: ChartModel,
    leftPx: Float,
    rightPx: Float,
) {
    // Never returns by itself; cancelling the enclosing pointer-input coroutine ends it at
    // awaitPointerEvent.
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull()
        // Only the first change's position is used, yet any pressed pointer keeps the hover
        // active.
        val pressed = event.changes.any { it.pressed }
        if (change == null || !pressed) {
            onHoverIndexChange(-1)
        } else {
            onHoverIndexChange(resolveHoverIndex(change.position.x, size.width.toFloat(), model, leftPx, rightPx))
        }
    }
}
