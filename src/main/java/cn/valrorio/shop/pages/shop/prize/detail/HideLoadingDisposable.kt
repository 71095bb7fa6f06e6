/*
 * Effect disposal result whose only job is hiding the loading indicator through Uni.
 */
package cn.valrorio.shop.pages.shop.prize.detail

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

/** 页面离开时隐藏详情页 loading。 */
private class HideLoadingDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
