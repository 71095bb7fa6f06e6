/*
 * Cleanup handle for a Compose DisposableEffect: when the effect leaves composition, dispose
 * unregisters the stored event subscription.
 */
package cn.valrorio.book.pages.book.car.zhongyunchuang

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class ZhongyunchuangPageDisposable(
    private val linkCallbackId: String,
    private val subscription: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(linkCallbackId, subscription)
    }
}
