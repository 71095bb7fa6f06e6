/*
 * Immutable name and user id pair, defaulting to an empty name and zero.
 */
package cn.valrorio.book.pages.book.car.profit

data class ProfitSimplePerson(
    val name: String = "",
    val userId: Long = 0L
)
