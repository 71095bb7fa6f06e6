/*
 * Holds cost, sale and profit amounts, each defaulting to zero.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics

data class CustomerSuccessStatisticsData(
    val cost: Double = 0.0,
    val sale: Double = 0.0,
    val profit: Double = 0.0
)
