/*
 * On disposal, passes each (event name, subscription id) pair to EventUtil.off in list order, so
 * one effect can release several subscriptions; an empty list does nothing.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class SuccessSubscriptionsEffect(
    private val subscriptions: List<Pair<String, String>>
) : DisposableEffectResult {
    override fun dispose() {
        subscriptions.forEach { (eventName, subscriptionId) ->
            EventUtil.off(eventName, subscriptionId)
        }
    }
}
