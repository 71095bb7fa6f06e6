/*
 * Pairs a pay type option's numeric id with its name, both defaulted.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

internal data class InvestmentPayTypeOption(
    val id: Long = 0,
    val name: String = ""
)
