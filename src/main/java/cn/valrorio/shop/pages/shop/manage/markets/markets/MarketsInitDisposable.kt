/*
 * Effect cleanup that removes the "markets.init" listener registered under subscriptionId and
 * hides the loading indicator.
 */
package cn.valrorio.shop.pages.shop.manage.markets.markets

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

internal class MarketsInitDisposable(private val subscriptionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("markets.init", subscriptionId)
        Uni.hideLoading()
    }
}
