/*
 * Pairs an item name with a Double balance, zero by default.
 */
package cn.valrorio.book.pages.book.car.sale.components

data class RefundPayAccountItem(
    val itemName: String = "",
    val balance: Double = 0.0
)
