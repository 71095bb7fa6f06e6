/*
 * On effect disposal, unsubscribes the stored subscription id from the route-transition-finished
 * event so the handler stops firing.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class RouteTransitionDisposable(private val routeTransitionSubscription: String) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
  }
}
