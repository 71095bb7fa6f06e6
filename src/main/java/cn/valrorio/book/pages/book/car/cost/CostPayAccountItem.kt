/*
 * Carries a pay item's name, id and balance, all defaulting to empty or zero.
 */
package cn.valrorio.book.pages.book.car.cost

data class CostPayAccountItem(
    val itemName: String = "",
    val id: Long = 0L,
    val balance: Double = 0.0
)
