/*
 * Thin suspend wrapper over the payment service with no caching or error handling, so failures
 * from the call reach the caller directly.
 */
package cn.valrorio.payment.pages.payment.invoice.invoice

import cn.valrorio.payment.models.InvoiceAuthItem
import cn.valrorio.payment.services.paymentService

/**
 * 功能说明：
 * - 异步拉取发票授权项列表（`getInvoiceAuthItems(0L)`），返回 `List<InvoiceAuthItem>`。
 */
internal suspend fun loadInvoiceAuthItems(): List<InvoiceAuthItem> {
    return paymentService.getInvoiceAuthItems(0L)
}
