/*
 * Wraps a lifecycle observer as a Compose effect result, so disposing the effect removes the
 * observer from its owner's lifecycle.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
