/*
 * Immutable pairing of an item name with a Double balance that defaults to zero.
 */
package cn.valrorio.book.pages.book.car.cost.components

data class RefundPayAccountItem(
    val itemName: String = "",
    val balance: Double = 0.00
)
