/*
 * Cleans up when the effect ends: it calls Uni.hideLoading, destroys any WebView held in the
 * state, then sets the state to null so the destroyed view is dropped.
 */
package cn.valrorio.shop.pages.shop.car.mileagerecord

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

class WebViewDisposer(
    private val webViewState: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        webViewState.value?.destroy()
        webViewState.value = null
    }
}
