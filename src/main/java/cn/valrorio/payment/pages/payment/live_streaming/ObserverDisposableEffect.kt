/*
 * Acts as a Compose DisposableEffect result: on dispose it removes the given observer from the
 * owner's lifecycle, which ends its event delivery.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 销毁时移除生命周期观察者。 */
class ObserverDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
