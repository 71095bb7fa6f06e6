/*
 * Cleans up when the effect leaves composition. It removes the observer from the owner's lifecycle
 * and then hides the loading indicator through Uni.
 */
package cn.valrorio.book.pages.book.uncleared.permission

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import cn.valrorio.common.utils.Uni

class OnDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        Uni.hideLoading()
    }
}
