/*
 * Compose DisposableEffectResult whose dispose removes, through EventUtil.off, the event
 * subscription identified by itemCallbackId and subscriptionId.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class ItemCallbackDisposable(
    private val itemCallbackId: String,
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(itemCallbackId, subscriptionId)
    }
}
