package cn.valrorio.book.pages.book.car.heche.heche

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil

/**
 * Cleanup runs only when the page truly leaves; a child page keeps its callback and cache.
 */
private class HecheCreateCallbackDisposable(
    private val createCallbackId: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // While a child page is open, the callback and cached page state must survive.
        if (HechePageStateCache.isChildNavigating()) return
        // A blank id means no callback was registered, so nothing is unregistered.
        if (createCallbackId.value.isNotBlank()) EventUtil.off(createCallbackId.value)
        HechePageStateCache.clear()
    }
}
