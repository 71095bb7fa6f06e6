/*
 * When the Compose effect that created it is disposed, removes one subscription from the event
 * whose name is the source callback id.
 */
package cn.valrorio.book.pages.book.customer.customer_info

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

private class CustomerInfoSubscriptionDisposable(
    private val sourceCallbackId: String,
    private val subscription: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(sourceCallbackId, subscription)
    }
}
