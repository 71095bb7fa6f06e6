/*
 * Waits for the next pointer press in a gesture scope and then clears keyboard focus.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

private suspend fun AwaitPointerEventScope.clearFocusOnTap(focusManager: FocusManager) {
	// Listening on the Initial pass without requiring unconsumed events lets the press be seen
	// even when a child handles the tap.
	awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
	focusManager.clearFocus(force = true)
}
