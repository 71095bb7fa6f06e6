/*
 * Cleanup result for a Compose DisposableEffect. When the effect leaves composition, it detaches
 * the lifecycle observer from its owner and then calls Uni.hideLoading().
 */
package cn.valrorio.book.pages.book.fapiao.goods.edit

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.Uni

internal class EditPageDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer would keep getting lifecycle events after the effect is gone.
        lifecycleOwner.lifecycle.removeObserver(observer)
        Uni.hideLoading()
    }
}
