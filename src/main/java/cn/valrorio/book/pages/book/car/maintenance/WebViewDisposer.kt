/*
 * Cleanup run when a Compose DisposableEffect leaves: it hides the loading indicator, unregisters
 * the share selector callback, then destroys the WebView.
 */
package cn.valrorio.book.pages.book.car.maintenance

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

internal class WebViewDisposer(
    private val shareSelectorCallbackId: MutableState<String?>,
    private val webView: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        unregisterShareSelectorCallback(shareSelectorCallbackId)
        webView.value?.destroy()
        // Clearing the state keeps the destroyed WebView from being reached through it.
        webView.value = null
    }
}
