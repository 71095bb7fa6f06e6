/*
 * Plain holder for one statistic: a name, a numeric value and its unpaid text.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment.components

data class InvestmentStatValueCell (
    val name: String = "0",
    val value: Double = 0.0,
    val unpaid: String = ""
)
