/*
 * Keeps the maintenance WebView hidden while a page loads and reveals it once loading finishes,
 * mirroring each state in a shared Compose flag so the UI knows when content is ready.
 */
package cn.valrorio.book.pages.book.car.maintenance

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class ContentReadyWebViewClient(
    private val contentReady: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        contentReady.value = false
        // Stops any running view animation first, so an earlier reveal cannot raise alpha after
        // the reset below.
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Readiness is set from the reveal callback rather than directly here.
        revealMaintenanceWebView(view) {
            contentReady.value = true
        }
    }
}
