package cn.valrorio.payment.models

/**
 * The invoicing service of one order as the server holds it.
 */
data class InvoiceAuthInfo(
    val rawData: Map<String, Any?> = emptyMap()
)
