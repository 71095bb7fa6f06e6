/*
 * Builds a disposable effect result whose dispose step unsubscribes three EventUtil subscriptions
 * (brand, filter and carport), each identified by its event key and subscription string.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.utils.EventUtil

private fun DisposableEffectScope.CarsEventDisposable(
  brandEventKey: String,
  brandSubscription: String,
  filterEventKey: String,
  filterSubscription: String,
  carportEventKey: String,
  carportSubscription: String,
): DisposableEffectResult = onDispose {
  // These run when the effect leaves composition or its keys change.
  EventUtil.off(brandEventKey, brandSubscription)
  EventUtil.off(filterEventKey, filterSubscription)
  EventUtil.off(carportEventKey, carportSubscription)
}
