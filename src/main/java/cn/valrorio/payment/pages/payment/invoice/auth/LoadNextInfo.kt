/*
 * Suspends while the payment service fetches invoice authorization info for the given order id.
 */
package cn.valrorio.payment.pages.payment.invoice.auth

import cn.valrorio.payment.models.InvoiceAuthInfo
import cn.valrorio.payment.services.paymentService

internal suspend fun loadNextInfo(orderId: Long): InvoiceAuthInfo {
    return paymentService.getInvoiceInfoByOrderId(orderId)
}
