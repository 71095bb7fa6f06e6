/*
 * Disposal result for a Compose effect: when the effect leaves composition, it calls
 * Uni.hideLoading.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

private class HideLoadingEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
