/*
 * Gathers the figures of one investment statistics summary: value cells for overall, car and daily
 * balance, cost and sale, a funds cell, and the line-item lists behind them.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment.components

/**
 * Every field defaults to an empty cell or empty list, so the no-argument constructor gives a
 * blank summary and copy() can replace single fields.
 */
data class InvestmentStatSummaryData(
    val balance: InvestmentStatValueCell = InvestmentStatValueCell(),
    val allCost: InvestmentStatValueCell = InvestmentStatValueCell(),
    val allSale: InvestmentStatValueCell = InvestmentStatValueCell(),
    val funds: InvestmentStatValueCell = InvestmentStatValueCell(),
    val carBalance: InvestmentStatValueCell = InvestmentStatValueCell(),
    val carCost: InvestmentStatValueCell = InvestmentStatValueCell(),
    val carSale: InvestmentStatValueCell = InvestmentStatValueCell(),
    val dailyBalance: InvestmentStatValueCell = InvestmentStatValueCell(),
    val dailyCost: InvestmentStatValueCell = InvestmentStatValueCell(),
    val dailySale: InvestmentStatValueCell = InvestmentStatValueCell(),
    val costs: List<InvestmentStatLineItem> = emptyList(),
    val sales: List<InvestmentStatLineItem> = emptyList(),
    val dailyCosts: List<InvestmentStatLineItem> = emptyList(),
    val dailySales: List<InvestmentStatLineItem> = emptyList(),
    val hecheItems: List<InvestmentStatSimpleLineItem> = emptyList(),
    val investItems: List<InvestmentStatSimpleLineItem> = emptyList(),
    val balanceItems: List<InvestmentStatSimpleLineItem> = emptyList()
)
