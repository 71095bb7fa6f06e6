/*
 * The generation number lets only the most recent call hide the feedback.
 */
package cn.valrorio.discover.pages.discover.calculator.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** 点击反馈显示 100 毫秒后自动隐藏，期间若有新的点击则保持显示。 */
suspend fun hideTapFeedbackAfterDelay(
    currentGeneration: Int,
    tapFeedbackGeneration: MutableIntState,
    tapFeedbackVisible: MutableState<Boolean>,
) {
    delay(100)
    // Example: this call captured generation 3, and a later tap within 100 ms changed the counter
    // to 4, so the feedback stays visible.
    if (tapFeedbackGeneration.intValue == currentGeneration) {
        tapFeedbackVisible.value = false
    }
}
