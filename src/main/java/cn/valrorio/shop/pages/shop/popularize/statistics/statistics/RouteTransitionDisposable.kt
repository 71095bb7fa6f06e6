/*
 * Disposal result that calls EventUtil.off for the main.routeTransition.finished event with the
 * stored listener id when the effect leaves composition.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.statistics

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

/**
 * 离开页面时注销路由转场监听。
 */
internal class RouteTransitionDisposable(
    private val routeTransitionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("main.routeTransition.finished", routeTransitionId)
    }
}
