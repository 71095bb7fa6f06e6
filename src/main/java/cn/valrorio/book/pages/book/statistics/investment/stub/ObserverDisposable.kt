/*
 * Acts as a Compose disposable-effect result that removes the given observer from the owner's
 * lifecycle when the effect leaves composition or restarts.
 */
package cn.valrorio.book.pages.book.statistics.investment.stub

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
