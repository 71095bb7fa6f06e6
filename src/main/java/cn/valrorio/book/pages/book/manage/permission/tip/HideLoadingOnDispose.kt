/*
 * Disposable-effect result whose dispose calls Uni.hideLoading when the effect leaves composition.
 */
package cn.valrorio.book.pages.book.manage.permission.tip

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
