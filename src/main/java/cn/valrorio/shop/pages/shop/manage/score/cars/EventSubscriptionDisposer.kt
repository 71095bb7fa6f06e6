/*
 * Removes a page's event listeners when a Compose disposable effect leaves composition. dispose
 * passes each event key and subscription handle given at construction to EventUtil.off, one call
 * per subscription.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

private class EventSubscriptionDisposer(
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
        // The reset subscription is removed under a fixed event name rather than a constructor
        // key, so only its handle comes from construction.
        EventUtil.off("resetShopParams", resetSub)
    }
}
