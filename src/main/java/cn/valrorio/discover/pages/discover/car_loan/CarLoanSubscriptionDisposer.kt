/*
 * Removes the insurance and route-transition-finished event listeners, by their subscription ids,
 * when the Compose disposable effect returning it is disposed.
 */
package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class CarLoanSubscriptionDisposer(
    private val subscriptionId: String,
    private val routeTransitionSubscription: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("car-loan.insurance", subscriptionId)
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
    }
}
