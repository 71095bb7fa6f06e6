/*
 * DisposableEffect result that removes the given observer from the owner's lifecycle when the
 * effect is disposed, so the observer stops receiving lifecycle events.
 */
package cn.valrorio.book.pages.book.contract.select

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SelectPageDisposer(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
