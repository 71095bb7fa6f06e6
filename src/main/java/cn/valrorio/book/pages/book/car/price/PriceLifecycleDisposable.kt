/*
 * Removes a lifecycle observer from its owner when the Compose disposable effect ends, so the
 * observer does not outlive that effect.
 */
package cn.valrorio.book.pages.book.car.price

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class PriceLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
