/*
 * Tears down the signature web page when its DisposableEffect ends. It calls Uni.hideLoading and
 * drops the bridge's pending activity-result callbacks. It then settles and clears each pending
 * permission and file-chooser state it holds. Finally it stops, detaches and destroys the WebView
 * and clears its state.
 */
package cn.valrorio.book.pages.book.contract.signature

import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.valrorio.common.pages.common.webpage.CommonWebPageActivityResultBridge
import cn.valrorio.common.utils.Uni

private class SignatureWebViewDisposable(
  private val pendingWebPermissionRequest: MutableState<PermissionRequest?>,
  private val fileChooserCallback: MutableState<ValueCallback<Array<Uri>>?>,
  private val pendingFileChooserIntent: MutableState<Intent?>,
  private val pendingFilePermissions: MutableState<List<String>>,
  private val webView: MutableState<WebView?>,
) : DisposableEffectResult {
  override fun dispose() {
    Uni.hideLoading()
    CommonWebPageActivityResultBridge.clearPendingCallbacks()
    // Denying before clearing answers the page's outstanding request, so it is not left unanswered
    // once the state is set to null.
    readPendingPermissionRequest(pendingWebPermissionRequest)?.deny()
    writePendingPermissionRequest(pendingWebPermissionRequest, null)
    cancelFileChooser(
      fileChooserCallback = fileChooserCallback,
    )
    writePendingFileChooserIntent(pendingFileChooserIntent, null)
    writePendingFilePermissions(pendingFilePermissions, emptyList())
    readWebView(webView)?.let { loadedWebView ->
      loadedWebView.stopLoading()
      loadedWebView.webChromeClient = null
      // Clearing the chrome client and swapping in a plain WebViewClient before destroy keeps late
      // callbacks from reaching this page's handlers.
      loadedWebView.webViewClient = WebViewClient()
      loadedWebView.destroy()
    }
    writeWebView(webView, null)
  }
}
