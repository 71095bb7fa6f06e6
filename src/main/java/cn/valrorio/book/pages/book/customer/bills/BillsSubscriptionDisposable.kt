/*
 * Unsubscribes the book-selection listener when the Compose effect that registered it leaves
 * composition, passing both stored ids to EventUtil.off.
 */
package cn.valrorio.book.pages.book.customer.bills

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class BillsSubscriptionDisposable(
    private val bookSelectCallbackId: String,
    private val subscriptionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(bookSelectCallbackId, subscriptionId)
    }
}
