/*
 * Pairs two date strings, sdate and edate, as one value.
 */
package cn.valrorio.finance.pages.bookset.stat.cashflow

internal data class CashflowDateRange(
    val sdate: String,
    val edate: String
)
