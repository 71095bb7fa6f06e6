/*
 * Tears down the SMS payment page when its Compose effect is disposed. It detaches the lifecycle
 * observer and the omit-refresh subscription, then drops the payment callback unless a valid
 * pending payment still needs it. It reports the page exit off the main thread when a visit was
 * recorded, and fires a refresh event.
 */
package cn.valrorio.payment.pages.payment.sms

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import cn.valrorio.common.models.Order
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.utils.EventUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SmsPageDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val omitSubscriptionId: String,
  private val paymentCallbackIdState: MutableState<String>,
  private val pendingPaymentState: MutableState<Boolean>,
  private val orderState: MutableState<Order>,
  private val pageVisitIdState: MutableIntState,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
    EventUtil.off("payment.sms.omit.refresh", omitSubscriptionId)
    val callbackId = paymentCallbackId(paymentCallbackIdState)
    // The callback is kept only if its id is non-blank, a payment is pending, and the order has a
    // positive id and a number other than "0". Any failed check unregisters it.
    if (
      callbackId.isBlank() ||
        !pendingPayment(pendingPaymentState) ||
        order(orderState).id <= 0L ||
        order(orderState).orderNumber == "0"
    ) {
      unregisterPaymentCallback(paymentCallbackIdState)
    }
    val pageVisitId = pageVisitId(pageVisitIdState)
    // A value of zero or below means no visit was recorded, so leavePage is skipped. The call runs
    // in a fresh IO scope that is not tied to the disposed composition.
    if (pageVisitId > 0) {
      CoroutineScope(Dispatchers.IO).launch {
        getSystemService().leavePage(pageVisitId)
      }
    }
    EventUtil.fire("me.refresh", emptyMap())
  }
}
