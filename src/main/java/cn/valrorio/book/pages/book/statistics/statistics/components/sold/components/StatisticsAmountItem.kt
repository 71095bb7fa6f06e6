/*
 * Pairs a user id and name with a string value; defaults are zero and empty.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

data class StatisticsAmountItem(
    val userId: Long = 0,
    val name: String = "",
    val value: String = "",
)
