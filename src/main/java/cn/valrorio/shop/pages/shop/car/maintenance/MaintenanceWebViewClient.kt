/*
 * Hides the WebView and marks content not ready when a page starts. When the page finishes, it
 * passes the view to revealMaintenanceWebView with a callback that sets contentReady to true.
 */
package cn.valrorio.shop.pages.shop.car.maintenance

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

private class MaintenanceWebViewClient(
    private val contentReady: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        contentReady.value = false
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        revealMaintenanceWebView(view ?: return) {
            contentReady.value = true
        }
    }
}
