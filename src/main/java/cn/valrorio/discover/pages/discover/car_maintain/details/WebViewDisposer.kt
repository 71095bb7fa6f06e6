/*
 * Serves as the cleanup result of a Compose DisposableEffect. It destroys the held WebView, nulls
 * the state so the destroyed view cannot be reused, and hides the loading indicator.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

internal class WebViewDisposer(
    private val webViewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        webViewState.value?.destroy()
        webViewState.value = null
        Uni.hideLoading()
    }
}
