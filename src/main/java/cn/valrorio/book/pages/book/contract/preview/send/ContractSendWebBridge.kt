/*
 * Passes text from WebView JavaScript to a callback on the main thread, sending null as empty
 * text.
 */
package cn.valrorio.book.pages.book.contract.preview.send

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

private class ContractSendWebBridge(
    private val onMessage: (String) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(payload: String?) {
        val text = payload.orEmpty()
        handler.post {
            onMessage(text)
        }
    }
}
