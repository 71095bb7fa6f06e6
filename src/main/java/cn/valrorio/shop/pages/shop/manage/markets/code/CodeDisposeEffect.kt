/*
 * Compose disposal handler that calls Uni.hideLoading when its effect leaves composition or
 * restarts.
 */
package cn.valrorio.shop.pages.shop.manage.markets.code

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class CodeDisposeEffect: DisposableEffectResult{
    override fun dispose() {
        Uni.hideLoading()
    }

}
