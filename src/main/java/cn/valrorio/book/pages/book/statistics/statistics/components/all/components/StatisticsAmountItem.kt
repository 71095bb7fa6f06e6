/*
 * Holds a user id with a name and value text; every field has a default.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all.components

data class StatisticsAmountItem(
    val userId: Long = 0L,
    val name: String = "",
    val value: String = "",
)
