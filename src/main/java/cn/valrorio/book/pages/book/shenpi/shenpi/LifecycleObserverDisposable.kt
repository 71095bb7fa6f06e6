/*
 * Serves as the cleanup result of a Compose disposable effect: when the effect leaves composition,
 * dispose detaches the held observer from the owner's lifecycle.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi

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
