/*
 * Disposal result that removes a lifecycle observer from its owner's lifecycle when the effect is
 * disposed, so it stops receiving events.
 */
package cn.valrorio.book.pages.book.car.guarantee

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
