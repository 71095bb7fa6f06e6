/*
 * Exposes postMessage to page JavaScript in a WebView and forwards each raw payload string to
 * onMessage.
 */
package cn.valrorio.common.components

import android.webkit.JavascriptInterface

internal class TiandiMapBridge(
    private val onMessage: (String) -> Unit,
) {
    /**
     * Only annotated methods can be called from script, and WebView calls them off the UI thread.
     */
    @JavascriptInterface
    fun postMessage(payload: String) {
        onMessage(payload)
    }
}
