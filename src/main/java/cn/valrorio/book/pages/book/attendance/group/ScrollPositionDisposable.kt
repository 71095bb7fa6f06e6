/*
 * Cleanup for a Compose DisposableEffect: on disposal it stores the scroll state's current value
 * in AttendanceGroupScrollCache under its key, then unsubscribes its route-transition listener.
 */
package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class ScrollPositionDisposable(
    private val scrollPositionKey: String,
    private val scrollState: ScrollState,
    private val transitionSubscription: String
) : DisposableEffectResult {
    override fun dispose() {
        AttendanceGroupScrollCache.update(scrollPositionKey, scrollState.value)
        // Without this call the handler behind transitionSubscription would remain registered
        // after the effect is gone.
        EventUtil.off("main.routeTransition.finished", transitionSubscription)
    }
}
