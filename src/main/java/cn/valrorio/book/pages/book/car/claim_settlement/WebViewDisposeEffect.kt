/*
 * Runs cleanup when the owning DisposableEffect leaves composition. It hides the loading
 * indicator, unregisters the share selector callback, then tears down the held WebView.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

class WebViewDisposeEffect(
    private val shareSelectorCallbackId: MutableState<String>,
    private val webView: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        unregisterShareSelectorCallback(shareSelectorCallbackId)
        webView.value?.destroy()
        // Clearing the holder after destroy keeps later readers from reaching a destroyed view.
        // The ?. call skips destroy when no view was set.
        webView.value = null
    }
}
