/*
 * Disposable effect result that unregisters a lifecycle observer from its owner on dispose, so the
 * observer receives no further lifecycle events after the effect ends.
 */
package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 释放时移除生命周期观察者
 */
class RemoveObserverDisposable constructor(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver
) : DisposableEffectResult {
  override fun dispose() {
    owner.lifecycle.removeObserver(observer)
  }
}
