/*
 * Serves as the cleanup result of a Compose disposable effect for the shop page. Each stored id is
 * passed to EventUtil.off together with its event name, so the id and event name of each pair must
 * match.
 */
package cn.valrorio.shop.pages.home

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class ShopEventsDisposable(
    private val shopTabId: String,
    private val dataReloadId: String,
    private val reloadId: String,
    private val returnShakeId: String,
    private val tabIndexId: String,
    private val removeShopListener: () -> Unit
) : DisposableEffectResult {
    /**
     * Unsubscribes all five EventUtil events first, then calls removeShopListener.
     */
    override fun dispose() {
        EventUtil.off("shop.onTab", shopTabId)
        EventUtil.off("shop.data.reload", dataReloadId)
        EventUtil.off("shop.reload", reloadId)
        EventUtil.off("minishop-returnShake", returnShakeId)
        EventUtil.off("shop.tabIndex", tabIndexId)
        removeShopListener()
    }
}
