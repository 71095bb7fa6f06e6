/*
 * A Compose dispose result that hides the global loading indicator when its effect leaves
 * composition.
 */
package cn.valrorio.book.pages.book.manage.export.approval

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
