/*
 * Tears down the create page's effect. It always detaches the lifecycle observer. Only when no
 * child page navigation is in progress does it also unregister the selector and pay-type callbacks
 * and clear HecheCreatePageStateCache.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class CreatePageDisposeResult(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val selectorBindings: MutableState<List<EventBinding>?>,
  private val payTypeBinding: MutableState<EventBinding?>
) : DisposableEffectResult {
  override fun dispose() {
    // This runs before the cache check, so a disposed effect stops getting lifecycle events even
    // when the callbacks and cache are kept.
    lifecycleOwner.lifecycle.removeObserver(observer)
    // Callbacks and cached state survive while a child page is open
    if (!HecheCreatePageStateCache.isChildNavigating()) {
      unregisterSelectorCallbacks(selectorBindings)
      unregisterPayTypeCallback(payTypeBinding)
      HecheCreatePageStateCache.clear()
    }
  }
}
