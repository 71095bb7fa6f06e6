/*
 * Unsubscribes the "car-details.reset" and "main.routeTransition.finished" event handlers by their
 * stored ids when the Compose disposable effect that returned this object is disposed.
 */
package cn.valrorio.discover.pages.discover.car_details

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

private class CarDetailsSubscriptionDisposer(
  private val subscriptionId: String,
  private val routeTransitionSubscription: String,
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off("car-details.reset", subscriptionId)
    EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
  }
}
