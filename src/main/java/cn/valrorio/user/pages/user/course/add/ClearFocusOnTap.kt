/*
 * Waits for one press in a pointer-input scope, then clears focus from whatever holds it.
 */
package cn.valrorio.user.pages.user.course.add

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * 等待一次「指针按下」事件，随后强制清除焦点。
 *
 * `pass = Initial` 表示在事件传递给子节点之前就拿到它。
 */
private suspend fun AwaitPointerEventScope.clearFocusOnTap(
    focusManager: FocusManager
) {
    // Since an unconsumed press is not required, an already consumed press still counts.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    focusManager.clearFocus(force = true)
}
