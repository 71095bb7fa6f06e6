/*
 * Keeps a shared Compose flag in step with page loading: each start clears it and hides the view,
 * and finishing passes a flag-setting callback to revealMileagerecordWebView.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class ContentReadyWebViewClient(
        private val contentReady: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favIcon: Bitmap?) {
        contentReady.value = false
        // Cancel a running animation first so it cannot overwrite the zero alpha.
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        view.revealMileagerecordWebView { contentReady.value = true }
    }
}
