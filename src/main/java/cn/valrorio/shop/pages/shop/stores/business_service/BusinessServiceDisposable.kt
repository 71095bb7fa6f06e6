/*
 * DisposableEffect cleanup that detaches the given lifecycle observer from the owner's lifecycle
 * when the effect is disposed.
 */
package cn.valrorio.shop.pages.shop.stores.business_service

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BusinessServiceDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal the observer would keep receiving events.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
