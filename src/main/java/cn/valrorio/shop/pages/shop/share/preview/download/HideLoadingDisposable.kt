/*
 * Hides the loading indicator when the Compose effect that returns this leaves composition or
 * restarts.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class HideLoadingDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
