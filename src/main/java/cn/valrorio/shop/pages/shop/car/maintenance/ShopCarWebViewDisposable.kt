/*
 * Cleans up when the disposable effect leaves: it hides the loading indicator, destroys any held
 * WebView, and clears the state so that view is not used again.
 */
package cn.valrorio.shop.pages.shop.car.maintenance

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

private class ShopCarWebViewDisposable(
    private val webViewState: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        webViewState.value?.destroy()
        webViewState.value = null
    }
}
