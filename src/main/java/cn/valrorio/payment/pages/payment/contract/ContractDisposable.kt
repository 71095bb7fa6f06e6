/*
 * Runs the contract page's cleanup when its effect is disposed: drops the omit-refresh
 * subscription, may unregister the payment callback, reports the visit as left on an IO coroutine
 * in a new scope not tied to the page, then fires me.refresh.
 */
package cn.valrorio.payment.pages.payment.contract

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.payment.models.CashierOrderInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ContractDisposable(
    private val omitSubscriptionId: String,
    private val paymentCallbackId: MutableState<String>,
    private val pendingPayment: MutableState<Boolean>,
    private val order: MutableState<CashierOrderInfo>,
    private val pageVisitId: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("payment.contract.omit.refresh", omitSubscriptionId)
        // The callback is kept only if its id is non-blank, a payment is pending, and the order
        // has a positive id and a number other than "0"; any failed check unregisters it.
        if (
            paymentCallbackId.value.isBlank() ||
                !pendingPayment.value ||
                order.value.id <= 0L ||
                order.value.orderNumber == "0"
        ) {
            unregisterPaymentCallback(paymentCallbackId)
        }
        val visitId = pageVisitId.intValue
        if (visitId > 0) {
            CoroutineScope(Dispatchers.IO).launch {
                leaveContractPage(visitId)
            }
        }
        EventUtil.fire("me.refresh", emptyMap<String, Any?>())
    }
}
