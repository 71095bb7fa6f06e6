/*
 * Requests "invoiceBuy/getInvoices" through fetchMapValue, sending a single "userId" parameter.
 */
package cn.valrorio.user.pages.home

internal suspend fun invoiceResponse(userId: Long) = fetchMapValue("invoiceBuy/getInvoices", mapOf("userId" to userId))
