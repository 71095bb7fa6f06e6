package cn.valrorio.payment.pages.payment.invoice.info

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * 功能说明：
 * - 在 `Initial` pass 等待一次按下（`awaitFirstDown(false, Initial)`，已被消费的按下同样计入），随后 `focusManager.clearFocus(true)` 强制清除当前焦点。
 */
internal suspend fun AwaitPointerEventScope.clearFocusOnTap(focusManager: FocusManager) {
    // `Initial` pass 让本层先于子组件收到按下事件。
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // 强制清除焦点以收起键盘。
    focusManager.clearFocus(force = true)
}
