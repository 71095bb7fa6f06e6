/*
 * Builds the cleanup for a DisposableEffect: on dispose it unregisters the share selector
 * callback, tears down the WebView held in state, and hides loading.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

private fun batteryReportDisposableEffect(
  shareSelectorCallbackId: MutableState<Any?>,
  shareSelectorSubscriptionId: MutableState<Any?>,
  webView: MutableState<WebView?>
): DisposableEffectResult {
  return object : DisposableEffectResult {
    override fun dispose() {
      unregisterShareSelectorCallback(
        callbackId = shareSelectorCallbackId,
        subscriptionId = shareSelectorSubscriptionId
      )
      // The WebView is read and destroyed before its state is nulled; a null WebView skips
      // destroy.
      getWebView(webView)?.destroy()
      setWebView(webView, null)
      Uni.hideLoading()
    }
  }
}
