/*
 * Turns each press followed by a full release into one key tap: it shows keyText as the preview
 * while the key is held, clears the preview, then calls onClick, and repeats for every gesture.
 */
package cn.valrorio.common.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange

// 处理按键按下/释放动效与触发
internal suspend fun AwaitPointerEventScope.awaitKeyPress(
    onPreviewChange: (String) -> Unit,
    keyText: String,
    onClick: () -> Unit
) {
    while (true) {
        // 等待任一指针按下
        while (true) {
            val ev: PointerEvent = awaitPointerEvent()
            val pc0: PointerInputChange? = ev.changes.firstOrNull { it.pressed }
            if (pc0 != null) break
        }
        onPreviewChange(keyText)
        // 等待所有指针抬起
        while (true) {
            val ev: PointerEvent = awaitPointerEvent()
            // If one of several fingers moves or lifts, it keeps waiting; the tap ends only when
            // no change in the event is still pressed.
            val released = ev.changes.none { it.pressed }
            if (released) break
        }
        onPreviewChange("")
        onClick()
    }
}
