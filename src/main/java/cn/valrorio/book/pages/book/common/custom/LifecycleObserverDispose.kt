/*
 * Returns a DisposableEffectResult whose dispose removes one observer from a LifecycleOwner's
 * Lifecycle, undoing an earlier registration.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal fun lifecycleObserverDispose(lifecycleOwner: LifecycleOwner, observer: LifecycleEventObserver): DisposableEffectResult = LifecycleObserverDispose(
    lifecycleOwner = lifecycleOwner,
    observer = observer,
)

// Detaches the lifecycle observer when the effect leaves composition.
class LifecycleObserverDispose(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        // The Lifecycle is read from the owner at dispose time.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
