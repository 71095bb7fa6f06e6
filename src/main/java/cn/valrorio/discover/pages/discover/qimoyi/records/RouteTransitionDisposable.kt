/*
 * An effect result that, on disposal, removes the given subscription from the
 * main.routeTransition.finished event, so the listener stops.
 */
package cn.valrorio.discover.pages.discover.qimoyi.records

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class RouteTransitionDisposable(
    private val subscription: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("main.routeTransition.finished", subscription)
    }
}
