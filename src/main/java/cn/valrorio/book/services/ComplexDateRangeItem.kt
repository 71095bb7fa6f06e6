/*
 * Pairs an integer type with a calc flag; these default to 0 and false.
 */
package cn.valrorio.book.services

data class ComplexDateRangeItem(
    val type: Int = 0,
    val calc: Boolean = false
)
