/*
 * Drives a content-ready flag from WebView page loading. Each page start clears the flag, stops
 * any running animation and makes the view fully transparent. On finish, the flag becomes true
 * only when revealMileagerecordWebView calls back.
 */
package cn.valrorio.shop.pages.shop.car.mileagerecord

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class RevealWebViewClient(
    private val contentReady: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        contentReady.value = false
        // Hide the page until it has finished loading.
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        revealMileagerecordWebView(view ?: return) {
            contentReady.value = true
        }
    }
}
