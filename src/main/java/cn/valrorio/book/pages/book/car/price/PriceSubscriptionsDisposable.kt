/*
 * Cleans up a price page when its Compose effect is disposed: it unsubscribes each recorded
 * price-type event, drops the cached bill and, for a negative registry bill id, removes that bill
 * service.
 */
package cn.valrorio.book.pages.book.car.price

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.utils.EventUtil

private class PriceSubscriptionsDisposable(
    private val navigatingToChild: MutableState<Boolean>,
    private val priceTypeSubscriptions: SnapshotStateList<Pair<String, String>>,
    private val pageCacheKey: String,
    private val routeState: MutableState<PriceRouteState>,
) : DisposableEffectResult {
    override fun dispose() {
        // Subscriptions and cached state are kept while a child page is open
        if (!navigatingToChild.value) {
            // Each pair holds a token and a key for EventUtil.off. Clearing the list afterwards
            // means a later dispose finds nothing to unsubscribe.
            priceTypeSubscriptions.forEach { (token, key) -> EventUtil.off(token, key) }
            priceTypeSubscriptions.clear()
            PricePageStateCache.remove(pageCacheKey)
            // Only negative ids are removed; 0, the default, and positive ids stay registered.
            if (routeState.value.routeRegistryBillId < 0) {
                serviceRegistry.removeBillService(routeState.value.routeRegistryBillId)
            }
        }
    }
}
