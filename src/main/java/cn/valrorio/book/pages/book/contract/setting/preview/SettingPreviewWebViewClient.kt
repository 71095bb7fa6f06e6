/*
 * Drives a progress indicator from WebView page loads, passing true when a load starts and false
 * when it finishes.
 */
package cn.valrorio.book.pages.book.contract.setting.preview

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

internal class SettingPreviewWebViewClient(
    private val onProgressVisibleChange: (Boolean) -> Unit,
) : WebViewClient() {
    /**
     * Ignores its arguments, so any page start shows the indicator.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        onProgressVisibleChange(true)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        onProgressVisibleChange(false)
    }
}
