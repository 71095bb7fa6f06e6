/*
 * Mutable order record whose total amount is held as text, not as a number.
 */
package cn.valrorio.common.models

data class CashierOrder(
    var id: Long = 0L,
    var totalAmount: String = "",
    var orderNumber: String = "",
    var body: String = ""
)
