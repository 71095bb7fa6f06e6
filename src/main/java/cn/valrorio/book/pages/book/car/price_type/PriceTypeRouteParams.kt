/*
 * File-private price type route values; their defaults are empty, zero and false.
 */
package cn.valrorio.book.pages.book.car.price_type

private data class PriceTypeRouteParams(
    val event: String = "",
    val priceType: Int = 0,
    val modifyAll: Boolean = false,
    val isShop: Boolean = false
)
