/*
 * Decides at disposal whether a registered payment callback is removed, reading three Compose
 * states only at that moment so the latest values count.
 */
package cn.valrorio.payment.pages.payment.invoice.invoice

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.valrorio.payment.models.CashierOrderInfo

/**
 * 功能说明：
 * - `shouldCleanup = paymentCallbackId.isBlank() || !waitingPayment || order.id <= 0 || order.orderNumber == "0"`——回调 ID 为空、未在等待支付或订单无效时，注销支付回调（`unregisterPaymentCallback`）。
 */
class PaymentCallbackCleanup(
    private val paymentCallbackId: MutableState<String>,
    private val waitingPayment: MutableState<Boolean>,
    private val order: MutableState<CashierOrderInfo>,
) : DisposableEffectResult {
    override fun dispose() {
        // 仍在等待有效订单的支付结果时保留回调注册。
        val shouldCleanup = paymentCallbackId.value.isBlank()
            || !waitingPayment.value
            || order.value.id <= 0L
            || order.value.orderNumber == "0"

        // Example: id 42, orderNumber "A1" and waitingPayment true keep the callback; setting
        // waitingPayment false, or id 0, unregisters it.
        if (shouldCleanup) {
            unregisterPaymentCallback(
                paymentCallbackId
            )
        }
    }
}
