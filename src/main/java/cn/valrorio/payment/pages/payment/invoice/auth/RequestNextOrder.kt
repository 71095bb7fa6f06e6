/*
 * Sends the current invoice item to the payment service to create a unified invoice authorization
 * order, and returns the resulting cashier order or null.
 */
package cn.valrorio.payment.pages.payment.invoice.auth

import androidx.compose.runtime.MutableState
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.InvoiceAuthItem
import cn.valrorio.payment.services.paymentService

internal suspend fun requestNextOrder(invoiceItemState: MutableState<InvoiceAuthItem>): CashierOrderInfo? {
    return paymentService.unifiedInvoiceAuthOrder(currentInvoiceItem(invoiceItemState))
}
