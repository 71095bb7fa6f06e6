/*
 * Tears down the customer page's event subscriptions when its Compose effect is disposed. Dispose
 * unsubscribes seven fixed event keys, each with its own stored id. It then unsubscribes every
 * route callback in routeCallbacks and empties that map.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class SubscriptionDisposer(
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
        EventUtil.off("customer-page-reload-0", reloadSubscription)
        EventUtil.off("customer.updateCustomer", updateSubscription)
        EventUtil.off("customer.addCustomer", addSubscription)
        EventUtil.off("customer.uptCustomer", uptSubscription)
        EventUtil.off("customer.delCustomer", delSubscription)
        EventUtil.off("customer.refreshCustomer", refreshSubscription)
        EventUtil.off("customer-page-show", showSubscription)
        // Each map value pairs an event key with a subscription id; the map's own key is not used
        // here.
        routeCallbacks.values.forEach { (key, subscriptionId) ->
            EventUtil.off(key, subscriptionId)
        }
        // Clearing the map after unsubscribing means a second dispose finds no route callbacks to
        // remove again.
        routeCallbacks.clear()
    }
}
