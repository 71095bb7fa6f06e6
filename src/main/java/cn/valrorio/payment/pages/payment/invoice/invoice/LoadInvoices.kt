/*
 * Suspend wrapper that returns the service's invoice list as is; exceptions from the call are not
 * caught here.
 */
package cn.valrorio.payment.pages.payment.invoice.invoice

import cn.valrorio.payment.models.InvoicesInvoiceItem
import cn.valrorio.payment.services.paymentService

/**
 * 功能说明：
 * - 异步拉取发票列表（`getInvoices()`），返回 `List<InvoicesInvoiceItem>`。
 */
internal suspend fun loadInvoices(): List<InvoicesInvoiceItem> {
    return paymentService.getInvoices()
}
