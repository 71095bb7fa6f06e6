/*
 * Unsubscribes the page's four event listeners when the effect is disposed. It then either saves
 * the latest state snapshot or clears the cached state for this page. The saved copy is kept only
 * while a child page is opening and the page is not finishing. Registered callback keys are
 * removed unless a child page is opening, and they are also removed whenever the page is
 * finishing.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil

class SaleStateDisposable(
    private val cacheKey: String,
    private val payPersonSubscriptionId: String,
    private val payTypeSubscriptionId: String,
    private val voucherFileSubscriptionId: String,
    private val goHomeSubscriptionId: String,
    private val callbackKeys: MutableList<String>,
    private val latestSnapshotDelegate: State<SaleStateSnapshot>
) : DisposableEffectResult {
    override fun dispose() {
        val isFinishing = SalePageStateCache.isFinishing(cacheKey)
        val isNavigatingToChild = SalePageStateCache.isChildNavigating(cacheKey)
        EventUtil.off("car-sale.payPerson", payPersonSubscriptionId)
        EventUtil.off("car-sale.payType", payTypeSubscriptionId)
        EventUtil.off("car-sale.voucherFile", voucherFileSubscriptionId)
        EventUtil.off("mainGoHomeRefresh", goHomeSubscriptionId)
        // For example, opening a child page keeps the snapshot, while going back or finishing
        // clears it.
        if (isNavigatingToChild && !isFinishing) SalePageStateCache.save(cacheKey, latestSnapshotDelegate.value)
        else SalePageStateCache.clear(cacheKey)
        if (!isNavigatingToChild) {
            callbackKeys.forEach { EventUtil.off(it) }
            saleKnownCallbackKeys(cacheKey).forEach { EventUtil.off(it) }
            callbackKeys.clear()
        }
        // When the page is finishing while a child page is opening, only this block removes the
        // callbacks.
        if (isFinishing) {
            callbackKeys.forEach { EventUtil.off(it) }
            saleKnownCallbackKeys(cacheKey).forEach { EventUtil.off(it) }
            callbackKeys.clear()
        }
    }
}
