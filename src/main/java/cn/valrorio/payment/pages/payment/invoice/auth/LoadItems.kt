/*
 * Fetches the invoice authorization items for one order id through the payment service.
 */
package cn.valrorio.payment.pages.payment.invoice.auth

import cn.valrorio.payment.models.InvoiceAuthItem
import cn.valrorio.payment.services.paymentService

internal suspend fun loadItems(orderId: Long): List<InvoiceAuthItem> = paymentService.getInvoiceAuthItems(orderId)
