/*
 * Holds a user id, name and portrait string; defaults are zero and empty.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

internal data class SoldPriceTypeItem(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
)
