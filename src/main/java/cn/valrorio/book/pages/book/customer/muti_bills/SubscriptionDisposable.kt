/*
 * When the owning DisposableEffect is disposed, removes subscriptionId from bookSelectCallbackId
 * through EventUtil.off.
 */
package cn.valrorio.book.pages.book.customer.muti_bills

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class SubscriptionDisposable(
    private val bookSelectCallbackId: String,
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(bookSelectCallbackId, subscriptionId)
    }
}
