/*
 * Hides the web view and marks its content not ready when a page starts loading, then reveals the
 * view and marks the content ready once the page finishes.
 */
package cn.valrorio.shop.pages.shop.car.battery_report

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

private class BatteryRevealWebViewClient(
    private val contentReady: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        setBatteryReportWebViewContentReady(contentReady, false)
        // Cancels any running view animation first, so it cannot move alpha away from zero.
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        revealBatteryReportWebView(view) {
            setBatteryReportWebViewContentReady(contentReady, true)
        }
    }
}
