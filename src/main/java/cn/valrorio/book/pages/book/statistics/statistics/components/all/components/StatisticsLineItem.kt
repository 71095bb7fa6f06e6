/*
 * Record of a name and value plus paid, refund, unpaid and service-charge amounts, all stored as
 * strings.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all.components

data class StatisticsLineItem(
    val name: String = "",
    val value: String = "",
    val paid: String = "", //已支付
    val refund: String = "",
    val unpaid: String = "", //未支付
    val serviceCharge: String = "",
)
