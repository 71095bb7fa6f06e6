/*
 * Removes two event subscriptions when a Compose DisposableEffect is disposed, handing each stored
 * handle to EventUtil.off with its event name.
 */
package cn.valrorio.discover.pages.discover.car_insurance

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class CarSubscriptionDisposable(
    private val subscriptionId: String,
    private val routeTransitionSubscription: String
) : DisposableEffectResult {
    override fun dispose() {
        // Both handles are released on every dispose call, the car-selection one first.
        EventUtil.off("discover_car_insurance_car_system", subscriptionId)
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
    }
}
