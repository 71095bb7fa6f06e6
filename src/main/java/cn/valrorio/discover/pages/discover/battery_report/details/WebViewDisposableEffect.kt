/*
 * Cleanup returned to a Compose DisposableEffect: it hides loading and releases the shared
 * WebView.
 */
package cn.valrorio.discover.pages.discover.battery_report.details

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

class WebViewDisposableEffect(
    private val webViewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        webViewState.value?.destroy()
        // Clearing the state stops later code from reusing the destroyed WebView.
        webViewState.value = null
    }
}
