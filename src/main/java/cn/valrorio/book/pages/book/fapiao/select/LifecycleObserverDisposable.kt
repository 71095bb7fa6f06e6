/*
 * Disposal result that removes a lifecycle observer from its owner's lifecycle when the Compose
 * effect is disposed, so the observer stops receiving events.
 */
package cn.valrorio.book.pages.book.fapiao.select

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
