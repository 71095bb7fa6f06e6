/*
 * Serves as a DisposableEffect cleanup result: when Compose disposes the effect, dispose removes
 * the given observer from lifecycleOwner's lifecycle, so it stops receiving lifecycle events.
 */
package cn.valrorio.book.pages.book.car.carport

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 移除生命周期监听。 */
private class ObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
