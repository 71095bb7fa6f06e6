/*
 * Loops over pointer events for a vertical letter index without ending, reporting the touch y
 * relative to the top of the centered letter stack, or inactive when no pointer is down.
 */
package cn.valrorio.common.pages.common.location

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal suspend fun AwaitPointerEventScope.trackLetterTouch(
    density: Density,
    onTouch: (y: Float, active: Boolean) -> Unit,
    letters: List<String>,
) {
    while (true) {
        val event = awaitPointerEvent()
        val r = size
        val stackH = with(density) { (IndexItemHeight * letters.size).dp.toPx() }
        // For example, a height of 600px and a stack of 400px give topPad 100, so a touch at y 150
        // reports 50.
        val topPad = ((r.height - stackH) / 2f).coerceAtLeast(0f)
        val pressed = event.changes.firstOrNull { it.pressed }
        if (pressed != null) {
            onTouch(pressed.position.y - topPad, true)
            pressed.consume()
        } else {
            onTouch(0f, false)
        }
    }
}
