/*
 * Effect cleanup that hides the global loading indicator through Uni.hideLoading when disposed.
 */
package cn.valrorio.shop.pages.shop.manage.shop_img

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class ShopImgLoadingDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
