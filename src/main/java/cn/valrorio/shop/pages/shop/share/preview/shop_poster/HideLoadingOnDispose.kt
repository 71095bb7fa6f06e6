/*
 * Hides the loading indicator when the effect returning this object is disposed.
 */
package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

internal class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
