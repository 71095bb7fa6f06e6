/*
 * Lets a Compose DisposableEffect drop its invoice-update listener when the effect leaves
 * composition or restarts.
 */
package cn.valrorio.payment.pages.payment.invoice.invoice

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

// 释放时取消 `"invoice.info.updated"` 事件的订阅（`EventUtil.off(event, subscriptionId)`）。
class InvoiceEventSubscription(private val subscriptionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("invoice.info.updated", subscriptionId)
    }
}
