/*
 * Optional target of a price route: a name and a book role, both empty by default.
 */
package cn.valrorio.book.pages.book.car.price

internal data class PriceTargetData(
    val name: String = "",
    val bookRole: String = "",
)
