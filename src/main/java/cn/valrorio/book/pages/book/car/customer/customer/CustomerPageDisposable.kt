/*
 * Tears down a customer page's effect when it leaves composition: it detaches the lifecycle
 * observer, saves or drops the page snapshot in CustomerPageStateCache, and passes each callback
 * id and sub pair to EventUtil.off. The bind and sold-guarantee pairs are removed on every
 * dispose. The other ten pairs are removed only when no child navigation is marked for the cache
 * key. The snapshot is saved only when the page is not finishing, and a finishing page has its
 * whole cache entry cleared as the last step.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.EventUtil

private class CustomerPageDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
    private val cacheKey: String,
    private val bindCallbackId: String,
    private val bindSub: String,
    private val soldGuaranteeCallbackId: String,
    private val soldGuaranteeSub: String,
    private val followCallbackId: String,
    private val followSub: String,
    private val customerSourceCallbackId: String,
    private val customerSourceSub: String,
    private val memberCallbackId: String,
    private val memberSub: String,
    private val wxCallbackId: String,
    private val wxSub: String,
    private val carTypesCallbackId: String,
    private val carTypesSub: String,
    private val carBrandsCallbackId: String,
    private val carBrandsSub: String,
    private val outColorsCallbackId: String,
    private val outColorsSub: String,
    private val innerColorsCallbackId: String,
    private val innerColorsSub: String,
    private val buyPointsCallbackId: String,
    private val buyPointsSub: String,
    private val interestedCarsCallbackId: String,
    private val interestedCarsSub: String,
    private val latestSnapshotDelegate: State<CustomerPageSnapshot>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        // This must be read before the clear at the end, because clear also removes the finishing
        // flag for this key.
        val isClosing = CustomerPageStateCache.isFinishing(cacheKey)
        if (!isClosing) {
            // The State is read at dispose time, so the cached snapshot holds the newest page
            // state rather than the state captured when the effect was set up.
            CustomerPageStateCache.save(cacheKey, latestSnapshotDelegate.value)
        }
        EventUtil.off(bindCallbackId, bindSub)
        EventUtil.off(soldGuaranteeCallbackId, soldGuaranteeSub)
        // Keep these subscriptions while a child page is open.
        if (!CustomerPageStateCache.isChildNavigating(cacheKey)) {
            EventUtil.off(followCallbackId, followSub)
            EventUtil.off(customerSourceCallbackId, customerSourceSub)
            EventUtil.off(memberCallbackId, memberSub)
            EventUtil.off(wxCallbackId, wxSub)
            EventUtil.off(carTypesCallbackId, carTypesSub)
            EventUtil.off(carBrandsCallbackId, carBrandsSub)
            EventUtil.off(outColorsCallbackId, outColorsSub)
            EventUtil.off(innerColorsCallbackId, innerColorsSub)
            EventUtil.off(buyPointsCallbackId, buyPointsSub)
            EventUtil.off(interestedCarsCallbackId, interestedCarsSub)
        }
        if (isClosing) {
            CustomerPageStateCache.clear(cacheKey)
        }
    }
}
