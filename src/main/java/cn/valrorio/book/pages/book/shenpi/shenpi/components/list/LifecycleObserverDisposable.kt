/*
 * Compose effect result that detaches the given lifecycle observer from its owner's lifecycle when
 * the effect is disposed.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
