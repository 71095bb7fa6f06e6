/*
 * Cleans up the VIP page when its DisposableEffect leaves composition. It detaches the lifecycle
 * observer and drops the payment callback unless a valid order is still pending. It then starts
 * background calls that report leaving the page and refresh user info. The state holders are read
 * at dispose time, so their latest values decide which steps run.
 */
package cn.valrorio.payment.pages.payment.vip

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.services.getUserService
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.pages.payment.invoice.invoice.unregisterPaymentCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VipPageDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val paymentCallbackId: MutableState<String>,
    private val pendingPayment: MutableState<Boolean>,
    private val order: MutableState<CashierOrderInfo>,
    private val pageVisitId: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Keep the payment callback only while a valid order is still pending
        if (paymentCallbackId.value.isBlank() ||
            !pendingPayment.value ||
            order.value.id <= 0L ||
            order.value.orderNumber == "0"
        ) {
            // Any single check is enough to unregister: a blank callback id, no pending payment, a
            // non-positive order id, or an order number of "0".
            unregisterPaymentCallback(paymentCallbackId)
        }
        val visitId = pageVisitId.intValue
        // Only positive visit ids are reported, so a value of 0 skips leavePage.
        if (visitId > 0) {
            // The work runs in a new IO scope that nothing here ties to the disposed composition,
            // so it is not cancelled along with the page.
            CoroutineScope(Dispatchers.IO).launch { getSystemService().leavePage(visitId) }
        }
        // User info is refreshed on every dispose, whatever the checks above decided.
        CoroutineScope(Dispatchers.IO).launch { getUserService().refreshUserInfo() }
    }
}
