/*
 * Cleanup result for a DisposableEffect that hides the loading indicator via Uni.hideLoading when
 * the effect leaves composition or restarts.
 */
package cn.valrorio.shop.pages.shop.car.share.stores

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class StoresDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
