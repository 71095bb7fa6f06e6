/*
 * Reloads the invoice authorization page data twice after a payment callback, with a pause between
 * the two loads.
 */
package cn.valrorio.payment.pages.payment.invoice.auth

import androidx.compose.runtime.MutableState
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.InvoiceAuthInfo
import cn.valrorio.payment.models.InvoiceAuthItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun reloadAfterPaymentCallback(
    scope: CoroutineScope,
    params: Map<String, Any?>,
    order: MutableState<CashierOrderInfo>,
    invoiceItem: MutableState<InvoiceAuthItem>,
    info: MutableState<InvoiceAuthInfo>,
) {
    loadPageData(scope, params, order, invoiceItem, info, orderId = activeOrderId(params, order))
    // activeOrderId is evaluated again after the 400 ms pause, so the second load uses params and
    // order as they are at that point.
    delay(400)
    loadPageData(scope, params, order, invoiceItem, info, orderId = activeOrderId(params, order))
}
