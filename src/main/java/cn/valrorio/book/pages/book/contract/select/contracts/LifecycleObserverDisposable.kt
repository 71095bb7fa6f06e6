/*
 * Returned from a DisposableEffect so that the given observer is detached from the owner's
 * lifecycle when the effect is disposed or its keys change.
 */
package cn.valrorio.book.pages.book.contract.select.contracts

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
