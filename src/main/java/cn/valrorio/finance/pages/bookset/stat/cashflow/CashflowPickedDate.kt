/*
 * Groups a year as text, a month number and month strings.
 */
package cn.valrorio.finance.pages.bookset.stat.cashflow

internal data class CashflowPickedDate(
    val yearText: String,
    val monthNum: Int,
    val months: List<String>
)
