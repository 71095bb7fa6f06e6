/*
 * Runs an optional render script in the WebView and then prepares the invoice preview. Any failure
 * is logged instead of thrown.
 */
package cn.valrorio.book.pages.book.fapiao.preview

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal suspend fun renderPreview(
    webView: WebView,
    renderScript: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        // A blank script skips evaluation, but preparation still runs.
        if (renderScript.value.isNotBlank()) {
            webView.evaluateJavascriptAwait(renderScript.value)
        }
        prepareCompleteInvoicePreview(webView)
    } catch (error: Throwable) {
        previewLogger.warn("[FapiaoPreview] generate preview error: ${error.message ?: ""}")
    } finally {
        // The loading flag is cleared whether the steps succeed or fail.
        loading.value = false
    }
}
