/*
 * Serves as a Compose disposable effect result that, when disposed, unsubscribes two EventUtil
 * subscriptions, each named by an event key and subscription id.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

private class EventSubscriptionDisposable(
    private val personEventKey: String,
    private val personSubscriptionId: String,
    private val itemEventKey: String,
    private val itemSubscriptionId: String
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts.
     */
    override fun dispose() {
        EventUtil.off(personEventKey, personSubscriptionId)
        EventUtil.off(itemEventKey, itemSubscriptionId)
    }
}
