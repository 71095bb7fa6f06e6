/*
 * Undoes the create page's event subscriptions and its lifecycle observer when the page's effect
 * is disposed. Each subscription id given to the constructor is passed to EventUtil.off together
 * with its event name. Six of these names are fixed strings. The car price event is named by
 * carPriceCallbackId, and the detection report fields arrive as pairs.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.EventUtil

class CreateSubscriptionsDisposable(
    private val refreshBillSubscriptionId: String,
    private val profitUpdatedSubscriptionId: String,
    private val customerSubscriptionId: String,
    private val wholesaleStatusSubscriptionId: String,
    private val detectionReportSubscriptionId: String,
    private val carPriceCallbackId: String,
    private val carPriceSubscriptionId: String,
    private val pageClosedSubscriptionId: String,
    private val detectionReportFieldSubscriptionIds: List<Pair<String, String>>,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("refreshBill", refreshBillSubscriptionId)
        EventUtil.off("car-profit.local-updated", profitUpdatedSubscriptionId)
        EventUtil.off("car-create.customer", customerSubscriptionId)
        EventUtil.off("car-create.wholesaleStatus", wholesaleStatusSubscriptionId)
        EventUtil.off("car-create.updateDetectionReport", detectionReportSubscriptionId)
        // Here the event name is the callback id passed in, not a fixed string.
        EventUtil.off(carPriceCallbackId, carPriceSubscriptionId)
        EventUtil.off("mainGoHomeRefresh", pageClosedSubscriptionId)
        // Each pair holds the event name first and the subscription id second. An empty list
        // removes nothing.
        detectionReportFieldSubscriptionIds.forEach { (event, subscriptionId) ->
            EventUtil.off(event, subscriptionId)
        }
        // Removed last, after every event subscription is off.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
