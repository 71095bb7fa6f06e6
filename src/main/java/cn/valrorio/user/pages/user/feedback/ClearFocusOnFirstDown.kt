package cn.valrorio.user.pages.user.feedback

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Waits for any pointer down in the initial pass, even if already consumed, then drops focus.
internal suspend fun AwaitPointerEventScope.clearFocusOnFirstDown(focusManager: FocusManager) {
    // The initial pass with requireUnconsumed false sees the down before children handle it, so
    // taps on buttons still count.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Force clears focus even if the focused field would refuse to give it up.
    focusManager.clearFocus(force = true)
}
