/*
 * Hides the web view while it loads: page start clears contentReady and makes the view
 * transparent; page finish calls revealInsurancePolicyWebView, whose callback sets contentReady
 * true.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

private class InsurancePolicyWebViewClient(
    private val contentReady: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        contentReady.value = false
        // Stops any running animation first so it can't overwrite the zero alpha.
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        view.revealInsurancePolicyWebView { contentReady.value = true }
    }
}
