/*
 * Runs when the Compose effect that returned it is disposed, tearing down the battery report
 * page's share callback and WebView.
 */
package cn.valrorio.book.pages.book.car.battery_report

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

private class WebViewDisposable(
    private val shareSelectorCallbackId: MutableState<String?>,
    private val shareSelectorSubscriptionId: MutableState<String?>,
    private val webView: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The share selector callback is unregistered before the WebView goes away.
        unregisterShareSelectorCallback(shareSelectorCallbackId, shareSelectorSubscriptionId)
        webView.value?.destroy()
        // Clearing the state after destroy leaves null for later readers, and a null value skips
        // destroy.
        webView.value = null
        Uni.hideLoading()
    }
}
