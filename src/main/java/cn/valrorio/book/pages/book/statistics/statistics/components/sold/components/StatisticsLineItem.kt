/*
 * Holds one named figure with its paid, refunded, unpaid and service-charge amounts, all kept as
 * preformatted strings.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

/**
 * Every field defaults to an empty string.
 */
data class StatisticsLineItem(
    val name: String = "",
    val value: String = "",
    /**
     * 已回款
     */
    val paid: String = "",

    /**
     * 已退款
     */
    val refund: String = "",

    /**
     * 未回款
     */
    val unpaid: String = "",

    /**
     * 服务费
     */
    val serviceCharge: String = "",

    )
