/*
 * Removes the given observer from the owner's lifecycle when a Compose DisposableEffect is
 * disposed, so registration lasts only while the effect runs.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class SubsidiaryLifecycleDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
