/*
 * Holds one uncleared bill row; every field has a default, so construction needs no arguments.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

internal data class UnclearedListItem(
    val id: Long = 0L,
    val billId: Long = 0L,
    val itemName: String = "",
    val unpaid: Double = 0.0,
    val allMoney: Double = 0.0,
    val money: Double = 0.0,
    val carSystem: String = "",
    val img: String = "",
)
