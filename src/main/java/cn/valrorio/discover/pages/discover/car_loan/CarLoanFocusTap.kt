/*
 * Dismisses the keyboard on the first touch by force-clearing focus and broadcasting a global
 * keyboard-close event.
 */
package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

import cn.valrorio.common.utils.EventUtil

suspend fun AwaitPointerEventScope.closeKeyboardOnFirstDown(focusManager: FocusManager) {
    // Using the Initial pass with requireUnconsumed false sees the press before child handlers,
    // even when they consume it.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    focusManager.clearFocus(force = true)
    EventUtil.fire("keyboard.close.global", Unit)
}
