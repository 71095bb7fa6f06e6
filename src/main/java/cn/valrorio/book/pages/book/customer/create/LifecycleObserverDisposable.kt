/*
 * Disposal result for a Compose DisposableEffect: it removes the lifecycle observer from its owner
 * when the effect leaves composition or its keys change.
 */
package cn.valrorio.book.pages.book.customer.create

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
