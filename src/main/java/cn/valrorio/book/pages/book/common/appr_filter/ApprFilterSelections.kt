/*
 * Immutable record of what is chosen in the appr filter: item, cost, sale, daily and sold names,
 * plus links.
 */
package cn.valrorio.book.pages.book.common.appr_filter

import cn.valrorio.common.models.CashbookApprFilterLink

/**
 * Each field defaults to empty, meaning nothing is chosen in that category.
 */
internal data class ApprFilterSelections(
    val items: List<String> = emptyList(),
    val costs: List<String> = emptyList(),
    val sales: List<String> = emptyList(),
    val dailyCosts: List<String> = emptyList(),
    val dailySales: List<String> = emptyList(),
    val soldCosts: List<String> = emptyList(),
    val soldSales: List<String> = emptyList(),
    val links: List<CashbookApprFilterLink> = emptyList(),
)
