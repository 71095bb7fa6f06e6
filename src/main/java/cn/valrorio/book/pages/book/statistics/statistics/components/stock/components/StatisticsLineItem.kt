/*
 * Immutable text row for one named statistic with value, paid, refund, unpaid and service-charge
 * fields, each defaulting to an empty string.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock.components

data class StatisticsLineItem(
    val name: String = "",
    val value: String = "",
    val paid: String = "",
    val refund: String = "",
    val unpaid: String = "",
    val serviceCharge: String = "",
)
