/*
 * Cleans up the invoice authorization screen when its Compose disposable effect ends. It detaches
 * the lifecycle observer, then unregisters the payment callback unless the callback id, waiting
 * flag and order still mark a pending payment, and finally refreshes user info in the background.
 */
package cn.valrorio.payment.pages.payment.invoice.auth

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.services.userService
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.pages.payment.invoice.invoice.unregisterPaymentCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InvoiceAuthDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val paymentCallbackId: MutableState<String>,
    private val waitingPayment: MutableState<Boolean>,
    private val order: MutableState<CashierOrderInfo>,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first stops lifecycle events from reaching this screen after it
        // has left composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Keep the payment callback only while a valid order is still awaiting payment.
        if (
            currentPaymentCallbackId(paymentCallbackId).isBlank() ||
            !isWaitingPayment(waitingPayment) ||
            currentOrder(order).id <= 0L ||
            currentOrder(order).orderNumber == "0"
        ) {
            // For example, an order with id 0 or orderNumber "0" leads to unregistering even while
            // waitingPayment is true.
            unregisterPaymentCallback(paymentCallbackId)
        }
        // The refresh runs on a fresh IO scope, so dispose returns without waiting for it.
        CoroutineScope(Dispatchers.IO).launch {
            userService.refreshUserInfo()
        }
    }
}
