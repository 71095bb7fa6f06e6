/*
 * Removes a lifecycle observer from its owner when the surrounding effect is disposed, so it gets
 * no further lifecycle events.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposeEffect(
  private val lifecycle: LifecycleOwner,
  private val observer: LifecycleEventObserver
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.lifecycle.removeObserver(observer)
  }
}
