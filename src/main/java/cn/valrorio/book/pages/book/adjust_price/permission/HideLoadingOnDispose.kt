/*
 * Hides the global loading indicator when the owning disposable effect leaves composition.
 */
package cn.valrorio.book.pages.book.adjust_price.permission

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

private class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
