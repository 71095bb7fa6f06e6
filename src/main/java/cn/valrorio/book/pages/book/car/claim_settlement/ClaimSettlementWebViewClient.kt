/*
 * Logs a WebView's page loads for the claim settlement chain. It records the start and finish of
 * each page and any main-frame errors, and passes each URL through claimResourceSummary before
 * logging it.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class ClaimSettlementWebViewClient : WebViewClient() {
    /**
     * The URL may be null and is handed to claimResourceSummary unchanged.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        logger.warn("[ClaimSettlementChain] web start", claimResourceSummary(url))
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        logger.warn("[ClaimSettlementChain] web finished", claimResourceSummary(url))
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource errors, such as those for images or scripts, are dropped. Only a main-frame
        // failure is logged, with its error code and its description, which becomes empty if
        // absent.
        if (request?.isForMainFrame == true) {
            logger.warn(
                "[ClaimSettlementChain] web failed",
                "resource=${claimResourceSummary(request.url?.toString())}, code=${error?.errorCode}, error=${error?.description?.toString().orEmpty()}"
            )
        }
    }
}
