/*
 * Undoes event subscriptions when a Compose DisposableEffect leaves composition. It unsubscribes
 * eight fixed customer-page event names, each with the callback identifier passed in for it, and
 * then every route-specific pair in the shared map. The map is emptied at the end, so its owner
 * keeps no stale entries.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class SuccessDisposable(
    private val reloadSubscription: String,
    private val updateSubscription: String,
    private val addSubscription: String,
    private val uptSubscription: String,
    private val delSubscription: String,
    private val refreshSubscription: String,
    private val showSubscription: String,
    private val searchSubscription: String,
    private val routeCallbacks: MutableMap<String, Pair<String, String>>,
) : DisposableEffectResult {
    override fun dispose() {
        // The event names are fixed here, so each constructor argument must be the identifier that
        // was registered for its matching name, or that listener stays attached.
        EventUtil.off("customer-page-reload-3", reloadSubscription)
        EventUtil.off("customer.updateCustomer", updateSubscription)
        EventUtil.off("customer.addCustomer", addSubscription)
        EventUtil.off("customer.uptCustomer", uptSubscription)
        EventUtil.off("customer.delCustomer", delSubscription)
        EventUtil.off("customer.refreshCustomer", refreshSubscription)
        EventUtil.off("customer-page-show", showSubscription)
        EventUtil.off("customer-search-phone", searchSubscription)
        // Each map value holds an event name and a callback identifier; the keys are not used
        // here.
        routeCallbacks.values.forEach { (eventName, callbackName) ->
            EventUtil.off(eventName, callbackName)
        }
        // The map is cleared after the loop rather than inside it, so it is never changed while
        // its values are being iterated.
        routeCallbacks.clear()
    }
}
