/*
 * Groups a callback id, book id and price type, defaulting to empty or zero.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

internal data class SoldSelectorRouteParams(
    val callbackId: String = "",
    val bookId: Long = 0L,
    val priceType: Int = 0,
)
