/*
 * Disposal result for a Compose DisposableEffect: destroys the held WebView, then sets the state
 * to null so later reads see no view.
 */
package cn.valrorio.book.pages.book.car.zhongyunchuang.detection.report

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebViewDispose(private val webView: MutableState<WebView?>) : DisposableEffectResult {
    override fun dispose() {
        webView.value?.destroy()
        webView.value = null
    }
}
