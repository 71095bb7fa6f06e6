/*
 * Bundles a page of investment list items with an optional summary, pay-type lists and paging
 * counts; with no arguments it is an empty page 1 of size 10, marked as the last.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData

internal data class InvestmentRecordsResult(
    val list: List<InvestmentListItem> = emptyList(),
    val summary: InvestmentStatSummaryData? = null,
    val payTypes: List<String> = emptyList(),
    val payTypeOptions: List<InvestmentPayTypeOption> = emptyList(),
    val total: Int = 0,
    val totalPage: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 10,
    val isLastPage: Boolean = true,
)
