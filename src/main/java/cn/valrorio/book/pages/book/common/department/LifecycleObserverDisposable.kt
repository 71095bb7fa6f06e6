/*
 * Removes a lifecycle observer from its owner's lifecycle when the Compose effect is disposed, so
 * it stops receiving lifecycle events.
 */
package cn.valrorio.book.pages.book.common.department

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
