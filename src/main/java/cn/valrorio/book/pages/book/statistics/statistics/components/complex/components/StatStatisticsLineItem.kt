/*
 * Holds one statistics row as text: a name label, a value, and the paid, refunded, unpaid and
 * service-charge amounts.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

/**
 * Every field defaults to an empty string, so callers may pass any subset of them.
 */
data class StatStatisticsLineItem(
    // 时间
    val name: String = "", // 12月
    val value: String = "",

    val paid: String = "", // 已付款
    val refund: String = "", // 已退款
    val unpaid: String = "", // 未付款
    val serviceCharge: String = "", // 服务费
)
