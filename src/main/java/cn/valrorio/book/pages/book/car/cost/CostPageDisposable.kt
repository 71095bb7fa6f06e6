/*
 * Tears down the cost page's composition effect. Both cache flags are read first, then the page's
 * four event subscriptions are removed. The latest page snapshot is either kept in
 * CostPageStateCache or cleared. Registered callback keys, plus those returned by
 * costKnownCallbackKeys for this cache key, are released whenever the page is finishing or no
 * child navigation is in progress.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil

internal class CostPageDisposable(
    private val cacheKey: String,
    private val payPersonSubscriptionId: String,
    private val payTypeSubscriptionId: String,
    private val voucherFileSubscriptionId: String,
    private val goHomeSubscriptionId: String,
    private val callbackKeys: MutableList<String>,
    private val latestSnapshot: State<CostPageSnapshot>
) : DisposableEffectResult {
    override fun dispose() {
        val finishing = CostPageStateCache.isFinishing(cacheKey)
        val childNavigating = CostPageStateCache.isChildNavigating(cacheKey)
        EventUtil.off("car-cost.payPerson", payPersonSubscriptionId)
        EventUtil.off("car-cost.payType", payTypeSubscriptionId)
        EventUtil.off("car-cost.voucherFile", voucherFileSubscriptionId)
        EventUtil.off("mainGoHomeRefresh", goHomeSubscriptionId)
        // The snapshot survives only while a child page is open and the page is not finishing, so
        // a return can restore it. Every other combination clears the cache entry.
        if (childNavigating && !finishing) CostPageStateCache.save(cacheKey, latestSnapshot.value)
        else CostPageStateCache.clear(cacheKey)
        if (!childNavigating) {
            callbackKeys.forEach { EventUtil.off(it) }
            costKnownCallbackKeys(cacheKey).forEach { EventUtil.off(it) }
            callbackKeys.clear()
        }
        if (finishing) {
            callbackKeys.forEach { EventUtil.off(it) }
            costKnownCallbackKeys(cacheKey).forEach { EventUtil.off(it) }
            callbackKeys.clear()
        }
    }
}
