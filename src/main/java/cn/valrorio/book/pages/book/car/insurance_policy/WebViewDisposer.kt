/*
 * Cleanup for a Compose DisposableEffect: it destroys the WebView held in the state, clears that
 * state and hides the loading indicator.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

private class WebViewDisposer(
    private val webView: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing if no WebView was ever stored.
        webView.value?.destroy()
        // Clearing the state after destroy means later readers see null rather than a destroyed
        // view.
        webView.value = null
        Uni.hideLoading()
    }
}
