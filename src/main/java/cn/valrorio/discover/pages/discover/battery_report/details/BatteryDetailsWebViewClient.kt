/*
 * Keeps the WebView hidden while a page loads, clears the shared Compose flag, and sets it again
 * from the reveal callback.
 */
package cn.valrorio.discover.pages.discover.battery_report.details

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class BatteryDetailsWebViewClient(
    private val contentReady: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        contentReady.value = false
        // Stops any earlier fade so it cannot undo the zero alpha.
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        view.revealBatteryDetailsWebView {
            contentReady.value = true
        }
    }
}
