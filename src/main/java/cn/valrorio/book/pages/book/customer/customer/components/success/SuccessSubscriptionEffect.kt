/*
 * On disposal, calls EventUtil.off with the filter callback key and subscription id this effect
 * was built with, ending that single subscription.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class SuccessSubscriptionEffect(
    private val filterCallbackKey: String,
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(filterCallbackKey, subscriptionId)
    }
}
