/*
 * Cleans up when the effect leaves composition. It hides the loading indicator, destroys any
 * WebView held in the state, and then sets the state to null so it no longer points to a destroyed
 * view.
 */
package cn.valrorio.shop.pages.shop.car.claim_settlement

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

internal class WebViewDisposer(
    private val webViewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        webViewState.value?.destroy()
        webViewState.value = null
    }
}
