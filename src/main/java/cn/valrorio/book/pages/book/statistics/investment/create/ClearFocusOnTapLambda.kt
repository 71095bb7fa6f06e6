/*
 * Force-clears focus as soon as any pointer press arrives in the enclosing gesture scope.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

private suspend fun AwaitPointerEventScope.clearFocusOnTapLambda(
    focusManager: FocusManager,
) {
    // The Initial pass with requireUnconsumed false catches the press before child elements do,
    // even one they already consumed.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    focusManager.clearFocus(force = true)
}
