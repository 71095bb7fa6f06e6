/*
 * Removes a lifecycle observer from its owner's lifecycle when the Compose DisposableEffect that
 * returns this result is disposed, so it stops receiving events.
 */
package cn.valrorio.book.pages.book.car.detection.items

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
