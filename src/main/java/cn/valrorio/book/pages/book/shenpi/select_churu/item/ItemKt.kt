/*
 * Turns a request into a change of a shared integer counter, which observers can treat as a signal
 * to start a shake.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu.item

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

/**
 * Both states are read when the call happens, so a call made during a running shake leaves the
 * counter unchanged.
 */
private fun triggerShakeSignal(
    latestShowItem: State<Boolean>,
    latestShakeRunning: State<Boolean>,
    shakeSignal: MutableIntState,
) {
    // 仅在 item 显示且当前没有抖动时，递增抖动信号。
    if (latestShowItem.value && !latestShakeRunning.value) {
        // The counter is incremented rather than set, so each accepted trigger yields a new value
        // (for example, 3 becomes 4) that a reader keyed on it can detect.
        shakeSignal.intValue = shakeSignal.intValue + 1
    }
}
