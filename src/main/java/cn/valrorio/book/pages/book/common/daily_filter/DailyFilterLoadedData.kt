/*
 * Bundles loaded option lists for pay accounts, costs, sales and books; each defaults to empty.
 */
package cn.valrorio.book.pages.book.common.daily_filter

internal data class DailyFilterLoadedData(
    val payAccounts: List<DailyFilterOption> = emptyList(),
    val costList: List<DailyFilterOption> = emptyList(),
    val saleList: List<DailyFilterOption> = emptyList(),
    val books: List<DailyFilterBookOption> = emptyList(),
)
