/*
 * Compose DisposableEffect cleanup: dispose conditionally unregisters the payment callback, then
 * refreshes user info on an IO coroutine and fires "me.refresh".
 */
package cn.valrorio.payment.pages.payment.corp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.payment.pages.payment.invoice.invoice.unregisterPaymentCallback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PaymentCallbackDisposable(
    private val paymentCallbackIdDelegate: MutableState<String>,
    private val renewalOrderDelegate: MutableState<*>
) : DisposableEffectResult {
    override fun dispose() {
        // The callback stays registered only when its id is nonblank and the renewal order id is
        // positive; otherwise it is unregistered here.
        if (paymentCallbackIdValue(paymentCallbackIdDelegate).isBlank() || renewalOrderValue(renewalOrderDelegate).id <= 0L) {
            unregisterPaymentCallback(paymentCallbackIdDelegate)
        }
        // A fresh scope is used, so this work is not cancelled along with the disposed
        // composition.
        CoroutineScope(Dispatchers.IO).launch {
            userService.refreshUserInfo()
            EventUtil.fire("me.refresh", emptyMap<String, Any?>())
        }
    }
}
