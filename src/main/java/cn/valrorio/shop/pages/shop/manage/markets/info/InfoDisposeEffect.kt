/*
 * Compose disposal handler that calls Uni.hideLoading when its effect is disposed.
 */
package cn.valrorio.shop.pages.shop.manage.markets.info

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class InfoDisposeEffect: DisposableEffectResult{
    override fun dispose() {
        Uni.hideLoading()
    }

}
