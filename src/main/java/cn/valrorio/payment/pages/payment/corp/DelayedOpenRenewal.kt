/*
 * Waits 400 ms, then unregisters the payment callback and only afterwards opens the renewal form
 * with renewalCorp through onNavigate.
 */
package cn.valrorio.payment.pages.payment.corp

import androidx.compose.runtime.MutableState
import cn.valrorio.payment.pages.payment.invoice.invoice.unregisterPaymentCallback

import kotlinx.coroutines.delay

suspend fun delayedOpenRenewal(paymentCallbackIdDelegate: MutableState<String>, onNavigate: (String, Map<String, Any?>) -> Unit, renewalCorp: Map<String, Any?>) {
    delay(400L)
    unregisterPaymentCallback(paymentCallbackIdDelegate)
    openRenewalForm(onNavigate, renewalCorp)
}
