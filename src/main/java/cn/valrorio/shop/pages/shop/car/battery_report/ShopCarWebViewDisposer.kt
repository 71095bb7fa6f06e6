/*
 * When the effect is disposed, it hides the loading indicator and destroys the web view read from
 * the state, if there is one. It then sets the state to null so the destroyed view is not used
 * again.
 */
package cn.valrorio.shop.pages.shop.car.battery_report

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

private class ShopCarWebViewDisposer(
    private val webViewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        shopCarWebView(webViewState)?.destroy()
        setShopCarWebView(webViewState, null)
    }
}
