/*
 * One user's name and value; fields default to zero or empty.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

data class StatStatisticsAmountItem(
    val userId: Long = 0,
    val name: String = "",
    val value: String = ""
)
