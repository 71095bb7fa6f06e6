/*
 * Tears down a composable effect when it leaves composition. It removes the five EventUtil
 * subscriptions using the ids it was constructed with, and clears the navigation pressed key and
 * transition request id in the shared state. It also hides the loading indicator.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.cars

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

private class PopularizeCarsDisposable(
    private val brandSub: String,
    private val sortSub: String,
    private val priceSub: String,
    private val typeSub: String,
    private val routeTransitionSub: String,
    private val state: PopularizeCarsState
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("popularize.brand", brandSub)
        EventUtil.off("popularize.sort", sortSub)
        EventUtil.off("popularize.price", priceSub)
        EventUtil.off("popularize.cartype", typeSub)
        EventUtil.off("main.routeTransition.finished", routeTransitionSub)
        state.navigationPressedKey = ""
        state.navigationTransitionRequestId = 0L
        Uni.hideLoading()
    }
}
