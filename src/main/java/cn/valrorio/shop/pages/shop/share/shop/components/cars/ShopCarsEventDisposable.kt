/*
 * Holds the event keys and subscription handles that the shop cars list registered, and removes
 * all six subscriptions through EventUtil when Compose disposes the effect that returned this
 * object.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class ShopCarsEventDisposable(
    private val marketEventKey: String,
    private val marketSub: String,
    private val brandEventKey: String,
    private val brandSub: String,
    private val carportEventKey: String,
    private val carportSub: String,
    private val sortEventKey: String,
    private val sortSub: String,
    private val filterEventKey: String,
    private val filterSub: String,
    private val resetSub: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(marketEventKey, marketSub)
        EventUtil.off(brandEventKey, brandSub)
        EventUtil.off(carportEventKey, carportSub)
        EventUtil.off(sortEventKey, sortSub)
        EventUtil.off(filterEventKey, filterSub)
        // The reset event uses a fixed name rather than a constructor key, so it must match the
        // name used when subscribing.
        EventUtil.off("resetShopParams", resetSub)
    }
}
