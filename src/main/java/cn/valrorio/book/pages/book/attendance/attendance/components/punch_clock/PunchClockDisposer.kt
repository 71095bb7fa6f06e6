/*
 * Ends the punch clock effect: on disposal it marks the view hidden, then removes its three event
 * listeners by their subscription ids.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil

class PunchClockDisposer(
    private val statusSubscription: String,
    private val locationSubscription: String,
    private val punchSubscription: String,
    private val isHide: MutableState<Boolean>,
): DisposableEffectResult {
    override fun dispose() {
        isHide.value=true
        // Each off call must use the same event name as the matching subscription.
        EventUtil.off("refresh-status",statusSubscription);
        EventUtil.off("refresh-location",locationSubscription);
        EventUtil.off("attendance-refresh-punch",punchSubscription);
    }
}
