/*
 * Serves as a DisposableEffect cleanup result that detaches a lifecycle observer from its owner
 * when the effect leaves composition or restarts.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
