/*
 * Mutable holder for one InvoiceInfo, which defaults to a newly constructed InvoiceInfo.
 */
package cn.valrorio.common.models

data class UcenterInvoiceRouteParams(
    var invoice: InvoiceInfo = InvoiceInfo()
)
