/*
 * Disposable-effect result that removes the given observer from the owner's lifecycle on dispose.
 * After that, the observer receives no further lifecycle events.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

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
