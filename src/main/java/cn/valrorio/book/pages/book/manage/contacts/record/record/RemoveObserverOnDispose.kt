/*
 * Serves as a Compose disposable-effect result that unregisters a lifecycle observer from its
 * owner once the effect is disposed.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.record

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoveObserverOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removing the observer here stops it from receiving lifecycle events after the effect leaves
     * composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
