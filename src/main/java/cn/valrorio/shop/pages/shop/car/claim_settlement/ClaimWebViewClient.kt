/*
 * Hides the WebView and clears the shared ready flag each time a page starts loading. When the
 * page finishes, it passes the view to revealClaimSettlementWebView, which sets the flag back to
 * true on completion.
 */
package cn.valrorio.shop.pages.shop.car.claim_settlement

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

internal class ClaimWebViewClient(
    private val contentReady: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        contentReady.value = false
        // Cancelling a running reveal animation first stops it from raising alpha again after the
        // reset to zero.
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        revealClaimSettlementWebView(
            view = view,
            onComplete = {
                contentReady.value = true
            }
        )
    }
}
