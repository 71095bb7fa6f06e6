/*
 * Compose disposable-effect result that calls Uni.hideLoading when its effect is disposed, so
 * loading ends when the effect leaves composition.
 */
package cn.valrorio.book.pages.book.manage.export.investment

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
