/*
 * Calls onLoaded every time WebView reports a page finished, ignoring the view and URL.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import android.webkit.WebView
import android.webkit.WebViewClient

private class PreviewWebViewClient(private val onLoaded: () -> Unit) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        onLoaded()
    }
}
