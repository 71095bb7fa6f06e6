/*
 * Adapts WebChromeClient callbacks to lambdas supplied by the caller. Permission requests, their
 * cancellation and file chooser requests are passed straight through, and null arguments are
 * filtered out before any lambda runs.
 */
package cn.valrorio.book.pages.book.contract.signature

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

private class SignatureWebChromeClient(
  private val onWebPermissionRequest: (PermissionRequest) -> Unit,
  private val onWebPermissionRequestCanceled: (PermissionRequest) -> Unit,
  private val showFileChooser: (
    ValueCallback<Array<Uri>>,
    WebChromeClient.FileChooserParams,
  ) -> Boolean,
) : WebChromeClient() {
  override fun onPermissionRequest(request: PermissionRequest?) {
    // A null request is dropped here, so the lambda only ever receives a non-null
    // PermissionRequest.
    request ?: return
    onWebPermissionRequest(request)
  }

  override fun onPermissionRequestCanceled(request: PermissionRequest?) {
    request ?: return
    onWebPermissionRequestCanceled(request)
  }

  override fun onShowFileChooser(
    webView: WebView?,
    filePathCallback: ValueCallback<Array<Uri>>?,
    fileChooserParams: FileChooserParams?,
  ): Boolean {
    // Returning false tells WebView that filePathCallback will not be invoked. When both arguments
    // are present, the lambda's result decides instead.
    if (filePathCallback == null || fileChooserParams == null) {
      return false
    }
    return showFileChooser(filePathCallback, fileChooserParams)
  }
}
