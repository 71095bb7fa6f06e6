/*
 * Cleanup that runs when the screen's disposable effect leaves composition: it calls
 * Uni.hideLoading, unregisters the share selector callback and then destroys any WebView being
 * held.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

class MileagerecordScreenDisposeEffect(
    private val shareSelectorCallbackIdDelegate: MutableState<String>,
    private val webViewDelegate: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        unregisterShareSelectorCallback(shareSelectorCallbackIdDelegate)
        // The ?. skips destroy when no WebView is held; writing null afterwards drops the
        // reference to the destroyed view.
        readWebView(webViewDelegate)?.destroy()
        writeWebView(webViewDelegate, null)
    }
}
