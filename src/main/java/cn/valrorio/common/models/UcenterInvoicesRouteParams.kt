/*
 * Mutable holder for a list of InvoiceInfo, which defaults to an empty list.
 */
package cn.valrorio.common.models

data class UcenterInvoicesRouteParams(
    var invoices: List<InvoiceInfo> = listOf()
)
