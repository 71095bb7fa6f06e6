/*
 * Returned from a Compose DisposableEffect, it calls Uni.hideLoading when the effect is disposed.
 */
package cn.valrorio.shop.pages.shop.prize.setting

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
