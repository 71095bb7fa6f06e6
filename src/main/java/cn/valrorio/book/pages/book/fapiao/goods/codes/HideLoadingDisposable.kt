/*
 * Calls Uni.hideLoading when the surrounding effect is disposed, whether it leaves composition or
 * restarts.
 */
package cn.valrorio.book.pages.book.fapiao.goods.codes

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class HideLoadingDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
