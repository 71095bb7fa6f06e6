/*
 * A Compose DisposableEffectResult that hands its two stored ids to EventUtil.off when the effect
 * is disposed.
 */
package cn.valrorio.book.pages.book.customer.bind_bills

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class OnDisposeEffect(
    private val bookSelectCallbackId: String,
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(bookSelectCallbackId, subscriptionId)
    }
}
