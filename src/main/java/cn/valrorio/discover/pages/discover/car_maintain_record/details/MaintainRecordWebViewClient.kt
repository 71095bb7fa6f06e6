/*
 * Reports page loading state to a callback. A page start marks loading and hides the view, and a
 * page finish leaves the reveal and the end of loading to a shared helper.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.details

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

internal class MaintainRecordWebViewClient(
    private val onLoadingChange: (Boolean) -> Unit,
) : WebViewClient() {
    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) {
        onLoadingChange(true)
        // Cancels any running reveal animation so it cannot raise alpha back after the reset
        // below.
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        revealMaintainRecordDetailsWebView(view) { onLoadingChange(false) }
    }
}
