/*
 * Tracks each touch gesture to move the keyboard-avoidance pan anchor to the touch point. While
 * the custom keyboard is shown, it also asks for a global keyboard close once the pointer drags
 * past the touch slop. Each gesture writes the down position into shared state and the controller,
 * then follows that same pointer until it moves too far, lifts or disappears.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import cn.valrorio.common.utils.EventUtil

/**
 * 按下时更新 Pan 锚点；自定义键盘显示时，拖动超出 touchSlop 则通知全局关闭键盘。
 */
internal class CustomKeyboardPanHandler(
    private val panSuppressed: Boolean,
    private val avoidanceController: CustomKeyboardAvoidanceController?,
    private val panOwner: Any,
    private val customKeyboardVisible: Boolean,
    private val touchSlop: Float,
    private val layoutTopInWindowPx: androidx.compose.runtime.MutableState<Float>,
    private val localFocusedBottomInWindowPx: androidx.compose.runtime.MutableState<Float>,
    private val layoutAreaPx: androidx.compose.runtime.MutableState<Long>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Final pass with requireUnconsumed false lets the anchor update even when a child
            // already consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)

            if (!panSuppressed) {
                // 按下时用触点在窗口中的纵坐标更新锚点。
                val anchorBottomInWindowPx = layoutTopInWindowPx.value + down.position.y
                // The anchor is window-relative: a layout top of 100 plus a touch y of 40 stores
                // 140.
                localFocusedBottomInWindowPx.value = anchorBottomInWindowPx
                val controller = avoidanceController
                if (controller != null) {
                    // The down event's uptime is passed along, so the controller gets the time of
                    // the touch and not the time of this call.
                    controller.registerPanAnchor(
                        panOwner,
                        anchorBottomInWindowPx,
                        layoutAreaPx.value,
                        down.uptimeMillis
                    )
                }
            }

            // Suppressed pans skip both the anchor and the close, while a hidden keyboard keeps
            // the anchor but skips drag watching.
            if (!customKeyboardVisible || panSuppressed) {
                return@awaitEachGesture
            }

            while (true) {
                val event = awaitPointerEvent(pass = PointerEventPass.Final)
                // A null change means the tracked pointer is gone from the event, so tracking
                // ends.
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null) {
                    return@awaitEachGesture
                }

                val dx = kotlin.math.abs(change.position.x - down.position.x)
                val dy = kotlin.math.abs(change.position.y - down.position.y)
                // Either axis alone is enough: with a slop of 8, a move of (5, 9) closes the
                // keyboard.
                if (dx > touchSlop || dy > touchSlop) {
                    // 超过 touchSlop 视为拖动，通知全局关闭键盘。
                    EventUtil.fire("keyboard.close.global", panOwner)
                    return@awaitEachGesture
                }
                // The slop check runs first, so a release that has already moved past the slop
                // still fires the close.
                if (!change.pressed) {
                    // 点击结束后不再处理。
                    return@awaitEachGesture
                }
            }
        }
    }
}
