/*
 * Keeps the WebView hidden while a page loads and shows it again when loading ends, setting the
 * shared ready flag to false on start and to true from the callback given to the reveal step.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

private class ThirdpartyWebViewClient(
    private val contentReadyState: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) {
        thirdpartyWebViewContentReady(
            contentReadyState = contentReadyState,
            ready = false,
        )
        // Cancels any view animation still running, so it can't change the alpha set next.
        view?.animate()?.cancel()
        view?.alpha = 0f
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        revealThirdpartyWebView(view = view) {
            thirdpartyWebViewContentReady(
                contentReadyState = contentReadyState,
                ready = true,
            )
        }
    }
}
