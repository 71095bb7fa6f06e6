/*
 * Disposal handle for a Compose DisposableEffect that unregisters a lifecycle observer when the
 * effect leaves composition or its keys change.
 */
package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Removal must use the same owner the observer was added to.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
