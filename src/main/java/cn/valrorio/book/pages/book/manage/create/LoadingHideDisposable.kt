/*
 * Effect cleanup that hides the shared loading indicator when the effect is disposed.
 */
package cn.valrorio.book.pages.book.manage.create

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class LoadingHideDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
