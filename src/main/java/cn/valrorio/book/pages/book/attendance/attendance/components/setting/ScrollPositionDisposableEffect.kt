/*
 * A Compose disposal result that, on dispose, saves the current scroll offset under its key in the
 * settings scroll cache and drops the route-transition subscription by id.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.setting

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class ScrollPositionDisposableEffect(
    private val scrollPositionKey: String,
    private val scrollState: ScrollState,
    private val transitionSubscription: String
) : DisposableEffectResult {
    override fun dispose() {
        AttendanceSettingScrollCache.update(scrollPositionKey, scrollState.value)
        EventUtil.off("main.routeTransition.finished", transitionSubscription)
    }
}
