/*
 * Creates a renewal order for the selected authorization item, taking the order id from the
 * current invoice info and passing target through untouched.
 */
package cn.valrorio.payment.pages.payment.invoice.invoice

import androidx.compose.runtime.MutableState

import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.InvoiceAuthItem
import cn.valrorio.payment.models.InvoiceInvoiceInfo
import cn.valrorio.payment.services.paymentService

/**
 * 功能说明：
 * - 取当前授权项与 `invoiceRawInfo` 的 `orderId`，调用 `paymentService.unifiedInvoiceRenewOrder(authItem, orderId, target)` 生成续费订单，返回 `CashierOrderInfo`。
 */
internal suspend fun renewOrder(
    authItem: MutableState<InvoiceAuthItem>,
    invoiceRawInfo: MutableState<InvoiceInvoiceInfo>,
    target: Long,
): CashierOrderInfo? {
    val result = paymentService.unifiedInvoiceRenewOrder(
        authItem.value,
        invoiceRawInfo.value.orderId,
        target,
    )
    // The return type is nullable, so callers must handle a null result.
    return result
}
