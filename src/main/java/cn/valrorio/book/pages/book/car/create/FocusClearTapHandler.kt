/*
 * Reacts to the first press of each gesture; awaitEachGesture restarts only after every pointer
 * lifts, so extra fingers in one gesture fire nothing.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import cn.valrorio.common.utils.EventUtil

// Clears focus and broadcasts a keyboard close event on every touch down.
class FocusClearTapHandler(
    private val focusManager: FocusManager,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Initial pass with requireUnconsumed false sees the press before children do, and
            // sees it even if it is already consumed; nothing is consumed here, so children still
            // get it.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            focusManager.clearFocus(force = true)
            EventUtil.fire("keyboard.close.global", Unit)
        }
    }
}
