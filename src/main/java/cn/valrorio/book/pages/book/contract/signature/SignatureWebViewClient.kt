/*
 * Sends navigations from both shouldOverrideUrlLoading overloads to handleSignatureNavigation and
 * overrides loading only when it returns true. It calls onWebLoad each time a page finishes.
 */
package cn.valrorio.book.pages.book.contract.signature

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

private class SignatureWebViewClient(
  private val onWebLoad: () -> Unit,
) : WebViewClient() {
  override fun shouldOverrideUrlLoading(
    view: WebView?,
    request: WebResourceRequest?,
  ): Boolean {
    return view?.handleSignatureNavigation(request?.url) == true
  }

  override fun shouldOverrideUrlLoading(
    view: WebView?,
    nextUrl: String?,
  ): Boolean {
    // This deprecated String overload parses the URL into a Uri so that both overloads share the
    // same handling. A null view yields false, which lets WebView load the page itself.
    return view?.handleSignatureNavigation(nextUrl?.let(Uri::parse)) == true
  }

  override fun onPageFinished(
    view: WebView?,
    finishedUrl: String?,
  ) {
    onWebLoad()
  }
}
