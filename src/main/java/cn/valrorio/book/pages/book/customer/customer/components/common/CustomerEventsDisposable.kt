/*
 * Detaches a customer page from seven named events when its Compose effect is disposed. Each event
 * name is paired with the subscription id stored for it. The ids come in through the constructor,
 * so each one must be passed in the position of its own event.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

private class CustomerEventsDisposable(
    private val subscriptionId: String,
    private val showSubscription: String,
    private val updateSubscription: String,
    private val addSubscription: String,
    private val uptSubscription: String,
    private val delSubscription: String,
    private val refreshSubscription: String
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change. The call removes
     * each of the seven listeners in turn.
     */
    override fun dispose() {
        EventUtil.off("customer-page-reload-1", subscriptionId)
        EventUtil.off("customer-page-show", showSubscription)
        EventUtil.off("customer.updateCustomer", updateSubscription)
        EventUtil.off("customer.addCustomer", addSubscription)
        EventUtil.off("customer.uptCustomer", uptSubscription)
        EventUtil.off("customer.delCustomer", delSubscription)
        EventUtil.off("customer.refreshCustomer", refreshSubscription)
    }
}
