/*
 * Route arguments: the book flag and the store id, defaulting to 0.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

internal data class AdjustPriceRouteState(
    val isBook: Boolean = true,
    val storeId: Long = 0L
)
