/*
 * Removes the EventUtil listeners that a customer list screen registered once its Compose effect
 * is disposed: seven fixed customer events, each paired with its own subscription id, plus the
 * route callbacks collected in a map shared with the caller.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class FailSubscriptionDisposer(
    private val reloadSubscription: String,
    private val updateSubscription: String,
    private val addSubscription: String,
    private val uptSubscription: String,
    private val delSubscription: String,
    private val refreshSubscription: String,
    private val showSubscription: String,
    private val routeCallbacks: MutableMap<String, Pair<String, String>>
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("customer-page-reload-2", reloadSubscription)
        EventUtil.off("customer.updateCustomer", updateSubscription)
        EventUtil.off("customer.addCustomer", addSubscription)
        EventUtil.off("customer.uptCustomer", uptSubscription)
        EventUtil.off("customer.delCustomer", delSubscription)
        EventUtil.off("customer.refreshCustomer", refreshSubscription)
        EventUtil.off("customer-page-show", showSubscription)
        // Each map value pairs a route event name with its callback id; the map keys are not used
        // here.
        routeCallbacks.values.forEach { (routeName, callbackId) ->
            EventUtil.off(routeName, callbackId)
        }
        // Emptying the shared map after unsubscribing leaves no stale ids, so a later dispose on
        // the same map has nothing left to remove.
        routeCallbacks.clear()
    }
}
