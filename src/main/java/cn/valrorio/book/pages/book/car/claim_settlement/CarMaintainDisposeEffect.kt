/*
 * Releases the page's listeners on dispose, reading each state holder at that moment. The payment
 * callback is kept only while there is a pending-payment order with a positive id and an order
 * number other than "0".
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 页面销毁时: 取消 EventUtil 签名监听, 订单不处于待付款时注销支付回调, 并异步上报页面访问
 */
internal class CarMaintainDisposeEffect(
    private val signatureSubscriptionId: MutableState<String>,
    private val paymentCallbackId: MutableState<String>,
    private val tradeStatus: MutableState<String>,
    private val order: MutableState<MaintainOrder>,
    private val pageVisitId: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        // 取消事件监听
        if (readSignatureSubscriptionId(signatureSubscriptionId).isNotBlank()) {
            EventUtil.off("signature", readSignatureSubscriptionId(signatureSubscriptionId))
        }
        // 支付回调
        if (readPaymentCallbackId(paymentCallbackId).isBlank() || readTradeStatus(tradeStatus) != "待付款" || readOrder(order).id <= 0 || readOrder(order).orderNumber == "0") {
            // 没有待付款的订单, 注销支付回调
            unregisterPaymentCallback(paymentCallbackId)
        }

        // 异步上报页面访问
        val visitId = readPageVisitId(pageVisitId)
        // Visit ids of zero or below are not reported.
        if (visitId > 0) {
            // A fresh scope on Dispatchers.IO lets the report run after the composition is gone.
            // Nothing here keeps or cancels this job.
            CoroutineScope(Dispatchers.IO).launch {
                recordPageVisit(visitId)
            }
        }
    }
}
