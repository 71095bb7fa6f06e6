/*
 * Holds a user id together with a name and a value kept as text.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock.components

data class StatisticsAmountItem(
    val userId: Long = 0L,
    val name: String = "",
    val value: String = ""
)
