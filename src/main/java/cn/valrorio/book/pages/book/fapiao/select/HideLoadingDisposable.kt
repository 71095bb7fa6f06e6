/*
 * Disposal result for a Compose effect that calls Uni.hideLoading once the effect leaves
 * composition.
 */
package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

private class HideLoadingDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
