/*
 * Hides the report WebView while a page loads and marks the content ready once the view has been
 * revealed.
 */
package cn.valrorio.book.pages.book.car.battery_report

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

internal class BatteryReportWebViewClient(private val contentReady: MutableState<Boolean>) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        contentReady.value = false
        // Cancelling any running view animation first stops it from changing alpha after the reset
        // to 0.
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // contentReady becomes true only inside the callback given to revealBatteryReportWebView,
        // not as soon as loading ends. A null view leaves it false.
        view?.revealBatteryReportWebView {
            contentReady.value = true
        }
    }
}
