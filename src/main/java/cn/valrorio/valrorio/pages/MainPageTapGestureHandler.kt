/*
 * Watches each gesture on the main page and fires a global keyboard-close event based on its first
 * press.
 */
package cn.valrorio.valrorio.pages

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

import cn.valrorio.common.utils.EventUtil

// Any tap not consumed by a child closes the global keyboard.
internal val mainPageTapGestureHandler = PointerInputEventHandler {
    awaitEachGesture {
        // requireUnconsumed = false still delivers a consumed down, and the Final pass runs after
        // children have handled it, so the check below can tell whether a child took the tap.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
        if (!down.isConsumed) {
            EventUtil.fire("keyboard.close.global", Unit)
        }
    }
}
