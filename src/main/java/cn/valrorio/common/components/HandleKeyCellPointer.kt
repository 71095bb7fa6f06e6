/*
 * Loops forever over pointer events: a press previews keyText unless invalid, and releasing every
 * pointer clears the preview and fires onClick.
 */
package cn.valrorio.common.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.handleKeyCellPointer(invalid: Boolean, onPreviewChange: (String) -> Unit, keyText: String, onClick: () -> Unit){
    while (true) {
        val down = awaitPointerEvent()

        if (down.changes.none { it.pressed }) continue

        if (!invalid) {
            onPreviewChange(keyText)
        }

        // Wait until every pointer has been released
        while (true) {
            val up = awaitPointerEvent()
            val stillPressed = up.changes.any { it.pressed }
            if (!stillPressed) break
        }

        // Runs even when invalid, so the empty preview is sent before each click.
        onPreviewChange("")
        onClick()
    }
}
