/*
 * Keeps a WebView hidden while a page loads, and sets contentReady only when the reveal helper
 * calls back.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

private class BatteryReportWebViewClient(
    private val contentReady: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        contentReady.value = false
        // Cancelling first stops a running fade from raising alpha again after it is set to zero.
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // With a null view, contentReady stays false.
        view?.let {
            revealBatteryReportWebView(it) {
                contentReady.value = true
            }
        }
    }
}
