/*
 * Pairs a filter payload with a version and event; every field has a default.
 */
package cn.valrorio.common.models

data class CashbookApprFilterResultModel(
    val version: Long = 0L,
    val event: String = "",
    val payload: CashbookApprFilterPayload = CashbookApprFilterPayload()
)
