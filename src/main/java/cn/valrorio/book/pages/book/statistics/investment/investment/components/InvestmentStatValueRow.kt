/*
 * Wraps one InvestmentStatLineRow so it can be used wherever an InvestmentStatDisplayRow is
 * expected.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment.components

internal data class InvestmentStatValueRow(
    val row: InvestmentStatLineRow
) : InvestmentStatDisplayRow
