/*
 * Waits two frames so the pressed feedback can render, then calls the latest click handler held in
 * the State and holds for 80 ms. The finally block clears both flags even if the click throws or
 * the coroutine is cancelled.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay

private suspend fun shopFilterPressEffectRun(
    latestOnClick: State<() -> Unit>,
    tapFeedback: MutableState<Boolean>,
    clickInProgress: MutableState<Boolean>
) {
    try {
        // 等待两帧后再执行 onClick
        withFrameNanos { }
        withFrameNanos { }
        latestOnClick.value()
        delay(80)
    } finally {
        tapFeedback.value = false
        clickInProgress.value = false
    }
}
