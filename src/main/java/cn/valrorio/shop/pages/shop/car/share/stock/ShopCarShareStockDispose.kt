/*
 * Runs as DisposableEffect cleanup and hides the loading indicator and the keyboard.
 */
package cn.valrorio.shop.pages.shop.car.share.stock

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class ShopCarShareStockDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        Uni.hideKeyboard()
    }
}
