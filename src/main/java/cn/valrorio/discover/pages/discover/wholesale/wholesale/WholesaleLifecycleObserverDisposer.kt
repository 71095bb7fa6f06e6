/*
 * Detaches the given observer from the owner's lifecycle when the Compose effect that returned
 * this object is disposed, so the observer stops getting events.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class WholesaleLifecycleObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
