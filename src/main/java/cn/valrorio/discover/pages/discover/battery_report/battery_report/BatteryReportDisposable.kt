/*
 * Returns the dispose handler for the battery report page: it keeps the payment callback only
 * while a pending order still awaits payment, otherwise unregisters it and cancels such an order,
 * then reports leaving the page.
 */
package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.getSystemService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 离开页面时的清理：
 * 仍在等待支付结果的待付款订单保留支付回调；否则注销回调，并取消未支付的待付款订单。
 * 最后上报离开页面。
 */
internal fun DisposableEffectScope.onBatteryReportDispose(
    paymentCallbackId: MutableState<String>,
    toBuy: MutableState<Boolean>,
    tradeStatus: MutableState<String>,
    order: MutableState<DiscoverBatteryOrder>,
    scope: CoroutineScope,
    pageVisitId: MutableIntState
): DisposableEffectResult = onDispose {
    val waitingForPayment = paymentCallbackId.value.isNotBlank() &&
        toBuy.value &&
        tradeStatus.value == "待付款" &&
        order.value.id > 0L &&
        order.value.orderNumber != "0"
    if (!waitingForPayment) {
        unregisterPaymentCallback(paymentCallbackId)
    }
    // Reached only when no payment wait applies, so an order in status "待付款" with a positive id
    // and an order number other than "0" is cancelled instead of left pending.
    if (!waitingForPayment &&
        tradeStatus.value == "待付款" &&
        order.value.id > 0L &&
        order.value.orderNumber != "0"
    ) {
        scope.cancelPendingOrder(order)
    }
    // The visit id is read into a local before launching; an id of 0 or less skips the report.
    val leavingPageId = pageVisitId.intValue
    if (leavingPageId > 0) {
        // 页面作用域已销毁，改用独立的 IO 作用域上报
        CoroutineScope(Dispatchers.IO).launch {
            getSystemService().leavePage(leavingPageId)
        }
    }
}
