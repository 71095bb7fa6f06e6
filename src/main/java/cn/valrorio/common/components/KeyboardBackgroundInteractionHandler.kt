/*
 * Watches each gesture on the keyboard background and, once its pointer lifts or is cancelled,
 * runs the newest completion callback if one is set.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 使用 Initial pass 检测背景按下，抬起或取消后回调交互完成。
 */
internal class KeyboardBackgroundInteractionHandler(
    private val latestOnInteractionComplete: State<(() -> Unit)?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass and requireUnconsumed false see the press before children do, even
            // if they consume it, and the down is left unconsumed.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // The callback runs after both a normal lift and a cancellation.
            waitForUpOrCancellation(PointerEventPass.Final)
            latestOnInteractionComplete.value?.invoke()
        }
    }
}
