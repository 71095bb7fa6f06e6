/*
 * Maps WebView page events onto a loading flag. A page start sets the flag to true and hides the
 * view. A page finish hands the view to revealMaintainDetailsWebView, which clears the flag
 * through its callback.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

internal class MaintainWebViewClient(
    private val onLoadingChange: (Boolean) -> Unit,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        onLoadingChange(true)
        // Hide the page until it has finished loading
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        revealMaintainDetailsWebView(view) { onLoadingChange(false) }
    }
}
