/*
 * Cleanup for a DisposableEffect: on dispose it removes the observer from the owner's lifecycle
 * and then hides the loading indicator through Uni.
 */
package cn.valrorio.book.pages.book.fapiao.goods.goods

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import cn.valrorio.common.utils.Uni

class GoodsPageDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        Uni.hideLoading()
    }
}
