/*
 * Releases a WebView when its Compose disposable effect ends, destroying the held view and
 * clearing the state.
 */
package cn.valrorio.book.pages.book.contract.setting.preview

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SettingPreviewWebViewDisposable(
    private val webViewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        webViewState.value?.destroy()
        // Clearing the state stops later readers from reaching the destroyed WebView, and the safe
        // call makes a second dispose do nothing.
        webViewState.value = null
    }
}
