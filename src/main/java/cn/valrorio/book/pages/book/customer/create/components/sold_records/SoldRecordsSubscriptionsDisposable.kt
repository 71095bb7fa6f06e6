/*
 * Unsubscribes the sold-records component from its three events when Compose disposes the effect.
 * Each stored id is passed to EventUtil.off with a fixed event name, so the constructor arguments
 * must come in the order bind, get-records, refresh.
 */
package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class SoldRecordsSubscriptionsDisposable(private val bindSubscription: String, private val getRecordsSubscription: String, private val refreshRecordsSubscription: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("bind-bills.update", bindSubscription)
        EventUtil.off("customer.getRecords", getRecordsSubscription)
        EventUtil.off("customer.refreshRecords", refreshRecordsSubscription)
    }
}
