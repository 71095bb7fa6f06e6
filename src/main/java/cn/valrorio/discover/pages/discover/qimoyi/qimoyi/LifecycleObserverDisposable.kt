/*
 * Disposal result that removes a lifecycle event observer from its owner's lifecycle when the
 * surrounding disposable effect leaves composition or restarts.
 */
package cn.valrorio.discover.pages.discover.qimoyi.qimoyi

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  public override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer = observer)
  }
}
