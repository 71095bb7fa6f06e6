package cn.valrorio.book.pages.book.statistics.investment.investment.components

/**
 * A category heading among the display rows.
 */
internal data class InvestmentStatCategoryRow(
    val title: String
) : InvestmentStatDisplayRow
