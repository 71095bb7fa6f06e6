/*
 * Hides the global loading indicator when its effect leaves composition.
 */
package cn.valrorio.shop.pages.shop.share.preview.poster

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

internal class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
