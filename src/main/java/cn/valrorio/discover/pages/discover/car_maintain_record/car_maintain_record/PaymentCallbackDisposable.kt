/*
 * Cleanup returned from a DisposableEffect: it detaches the lifecycle observer, drops the payment
 * callback unless a valid unpaid order remains, and hides loading.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.Uni

class PaymentCallbackDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val tradeStatus: MutableState<String>,
  private val order: MutableState<MaintainRecordOrder>,
  private val paymentCallbackId: MutableState<String>,
) : DisposableEffectResult {
  override fun dispose() {
    // 1.删除lifecycle的订阅 2.在没有待付款的有效订单时注销支付回调
    lifecycleOwner.lifecycle.removeObserver(observer)
    // All three checks must pass to keep the callback; for example, status 待付款 with order id 0
    // still unregisters it.
    if (tradeStatus.value != "待付款" || order.value.id <= 0 || order.value.orderNumber == "0") {
      unregisterPaymentCallback(paymentCallbackId)
    }
    Uni.hideLoading()
  }
}
