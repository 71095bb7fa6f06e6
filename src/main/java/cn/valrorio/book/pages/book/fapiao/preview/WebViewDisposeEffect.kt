/*
 * Cleanup for a disposable effect: it destroys the held WebView on disposal and does nothing if
 * the WebView is null.
 */
package cn.valrorio.book.pages.book.fapiao.preview

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

internal class WebViewDisposeEffect(
    private val currentWebView: WebView?,
) : DisposableEffectResult {
    override fun dispose() {
        currentWebView?.destroy()
    }
}
