/*
 * Supplies a DisposableEffect cleanup result whose dispose calls Uni.hideLoading when the effect
 * leaves composition or restarts.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.preview

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

/**
 * 页面销毁回调方法。
 */
class PreviewDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
