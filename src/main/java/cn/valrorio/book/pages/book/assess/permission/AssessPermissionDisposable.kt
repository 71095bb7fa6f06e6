/*
 * Ends a Compose DisposableEffect: dispose detaches the observer from the owner's lifecycle so it
 * gets no more events, then calls Uni.hideLoading.
 */
package cn.valrorio.book.pages.book.assess.permission

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.Uni

class AssessPermissionDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
    Uni.hideLoading()
  }
}
