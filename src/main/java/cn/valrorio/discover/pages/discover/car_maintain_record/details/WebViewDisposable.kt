/*
 * Cleans up when the owning DisposableEffect leaves composition. It destroys the held WebView,
 * clears the state so the destroyed view is not reused, and hides the loading indicator.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.details

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

internal class WebViewDisposable(
    private val webViewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        webViewState.value?.destroy()
        webViewState.value = null
        Uni.hideLoading()
    }
}
