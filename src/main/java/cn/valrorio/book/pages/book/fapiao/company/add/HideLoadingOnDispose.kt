/*
 * Calls Uni.hideLoading when the owning Compose effect is disposed.
 */
package cn.valrorio.book.pages.book.fapiao.company.add

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
