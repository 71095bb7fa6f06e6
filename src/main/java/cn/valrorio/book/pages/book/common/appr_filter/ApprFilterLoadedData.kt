/*
 * Immutable holder for the string lists of costs, sales, daily and sold entries, plus book
 * options, loaded for the appr filter.
 */
package cn.valrorio.book.pages.book.common.appr_filter

/**
 * Every list defaults to empty, so a result can be built from only the lists that were loaded.
 */
internal data class ApprFilterLoadedData(
    val costs: List<String> = emptyList(),
    val sales: List<String> = emptyList(),
    val dailyCosts: List<String> = emptyList(),
    val dailySales: List<String> = emptyList(),
    val soldCosts: List<String> = emptyList(),
    val soldSales: List<String> = emptyList(),
    val books: List<ApprFilterBookOption> = emptyList(),
)
