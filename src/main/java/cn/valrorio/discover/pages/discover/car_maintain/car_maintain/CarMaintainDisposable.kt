/*
 * Cleans up after the car-maintenance page when its Compose effect leaves composition. The
 * route-transition listener is removed first. The signature listener is removed unless signature
 * navigation is active. The payment callback is removed unless a real order awaits payment. A
 * positive visit id is reported in the background.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CarMaintainDisposable(
    private val routeTransitionSubscription: String,
    private val signatureNavigationState: State<Boolean>,
    private val signatureSubscriptionId: MutableState<String>,
    private val paymentCallbackId: MutableState<String>,
    private val tradeStatus: MutableState<String>,
    private val order: MutableState<MaintainOrder>,
    private val pageVisitId: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
        // Left in place while signature navigation is active; a blank id means no listener was
        // registered.
        if (!signatureNavigationActive(signatureNavigationState) && signatureSubscriptionIdValue(signatureSubscriptionId).isNotBlank()) {
            EventUtil.off("signature", signatureSubscriptionIdValue(signatureSubscriptionId))
        }
        // The payment callback is kept only while a real order is still awaiting payment
        if (paymentCallbackIdValue(paymentCallbackId).isBlank() ||
            tradeStatusValue(tradeStatus) != "待付款" || orderValue(order).id <= 0L || orderValue(order).orderNumber == "0") {
            unregisterPaymentCallback(paymentCallbackId)
        }
        // Ids of zero or below are skipped, so 7 is reported and 0 is not. The report runs in a
        // new IO scope not tied to the composition.
        pageVisitIdValue(pageVisitId).takeIf { it > 0 }?.let { visitId ->
            CoroutineScope(Dispatchers.IO).launch {
                reportPageVisit(visitId)
            }
        }
    }
}
