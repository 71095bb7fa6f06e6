/*
 * Compose disposal handle that detaches the given observer from the owner's lifecycle when its
 * effect ends.
 */
package cn.valrorio.user.pages.user.setting.notice

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * The owner and observer must be the same pair that was registered.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
