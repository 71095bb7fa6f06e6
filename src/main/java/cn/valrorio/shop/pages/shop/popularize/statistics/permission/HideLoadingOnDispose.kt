/*
 * Disposal handle for a Compose DisposableEffect that calls Uni.hideLoading when the effect leaves
 * composition.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.permission

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose:DisposableEffectResult{
    override fun dispose() {
        Uni.hideLoading()
    }
}
