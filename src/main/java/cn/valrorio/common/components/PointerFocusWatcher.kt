package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Marks a user focus request whenever a new press lands on the search bar. */
internal suspend fun AwaitPointerEventScope.watchUserFocus(
    allowAutoFocus: Boolean,
    userFocusRequested: MutableState<Boolean>,
    pendingUserFocus: MutableState<Boolean>
) {
    while (true) {
        // The Initial pass sees presses before child handlers consume them.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Only a fresh up-to-down transition counts, so holding or dragging a pointer doesn't
        // re-mark focus.
        if (event.changes.any { it.pressed && !it.previousPressed }) {
            userFocusRequested.value = true
            // When auto focus is disallowed, the request is remembered as pending.
            if (!allowAutoFocus) pendingUserFocus.value = true
        }
    }
}
