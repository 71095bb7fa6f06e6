/*
 * Passes each finished page load on to a callback after WebViewClient's own handling runs; the
 * callback gets only the WebView, not the URL.
 */
package cn.valrorio.book.pages.book.fapiao.preview

import android.webkit.WebView
import android.webkit.WebViewClient

internal class FapiaoPreviewWebViewClient(
    private val onPageFinished: (WebView) -> Unit,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        onPageFinished(view)
    }
}
