/*
 * When the disposable effect leaves composition, calls EventUtil.off for the
 * route-transition-finished event with this effect's routeTransitionId.
 */
package cn.valrorio.msg.pages.msg.search

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class RouteTransitionDisposable(private val routeTransitionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("main.routeTransition.finished", routeTransitionId)
    }
}
