/*
 * On dispose, removes the held observer from the owner's lifecycle, so the observer stops
 * receiving lifecycle events once the effect leaves composition.
 */
package cn.valrorio.book.pages.book.car.kaipiao

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class KaipiaoObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
