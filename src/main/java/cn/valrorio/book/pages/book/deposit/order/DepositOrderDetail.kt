/*
 * Immutable record of one deposit order's details. Every field has a zero or empty-string default,
 * so it can be built with no arguments.
 */
package cn.valrorio.book.pages.book.deposit.order

internal data class DepositOrderDetail(
    val id: Long = 0,
    val product: String = "",
    val totalFee: String = "",
    val orderNumber: String = "",
    val tradeNumber: String = "",
    val tradeTime: String = "",
    val payType: String = "",
    val payName: String = "",
    val payPhone: String = "",
    val mchName: String = "",
    val tradeStatus: String = "",
)
