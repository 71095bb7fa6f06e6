/*
 * Effect cleanup that calls Uni.hideLoading when Compose disposes the effect.
 */
package cn.valrorio.shop.pages.shop.manage.score.statistics

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

internal class StatisticsDisposable : DisposableEffectResult {
    override fun dispose() = Uni.hideLoading()
}
