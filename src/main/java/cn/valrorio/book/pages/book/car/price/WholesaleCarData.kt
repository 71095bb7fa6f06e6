/*
 * Identifies a wholesale car by id, with days held as text; defaults are 0 and empty.
 */
package cn.valrorio.book.pages.book.car.price

internal data class WholesaleCarData(
    val id: Long = 0L,
    val days: String = "",
)
