/*
 * Wraps a cost state as a one-argument function that hands any payload, including null, to
 * applySelectedItem.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

import androidx.compose.runtime.MutableState

private class SubscriptionIdCallback(
    private val cost: MutableState<CostData>
) : (Any?) -> Unit {
    override fun invoke(payload: Any?) {
        applySelectedItem(cost, payload)
    }
}
