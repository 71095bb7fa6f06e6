/*
 * Disposal result that decides, at teardown, whether to drop the payment callback registration; it
 * reads status and order through State, so it sees the values current at disposal rather than at
 * creation.
 */
package cn.valrorio.discover.pages.discover.qimoyi.qimoyi

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.payment.models.CashierOrderInfo

internal class PaymentCallbackDisposable(
  private val latestTradeStatus: State<String?>,
  private val latestOrder: State<CashierOrderInfo>,
  private val paymentCallbackKey: MutableState<String?>,
  private val paymentSubscriptionId: MutableState<String?>,
) : DisposableEffectResult {
  public override fun dispose() {
    // While a valid order is still awaiting payment, keep the payment
    // callback registered.
    if (!(this@PaymentCallbackDisposable.latestTradeStatus.value == "待付款" && this@PaymentCallbackDisposable.latestOrder.value.id > 0L && this@PaymentCallbackDisposable.latestOrder.value.orderNumber != "0")) {
      // All three checks must hold to skip this, so a pending status with order id 0 still
      // unregisters.
      unregisterPaymentCallback(
          paymentCallbackKey = paymentCallbackKey,
          paymentSubscriptionId = paymentSubscriptionId,
          )
    }
  }
}
