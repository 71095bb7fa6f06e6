/*
 * Holds one process-wide mutable order id, starting at zero.
 */
package cn.valrorio.payment.pages.payment.invoice.auth

internal object InvoiceAuthRuntimeState {
    var activeOrderId: Long = 0
}
