/*
 * Stops a lifecycle observation when a Compose effect is disposed: it keeps the owner and observer
 * given at construction and removes that observer from the owner's lifecycle in dispose.
 */
package cn.valrorio.book.pages.book.common.paytype_selector

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
