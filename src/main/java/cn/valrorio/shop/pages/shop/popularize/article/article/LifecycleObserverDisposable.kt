/*
 * Acts as the disposal handle for a Compose effect: disposing it removes the given event observer
 * from the owner's lifecycle, so no further events reach it.
 */
package cn.valrorio.shop.pages.shop.popularize.article.article

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer as LifecycleObserver)
    }
}
