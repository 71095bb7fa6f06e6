/*
 * Holds type, date and months, defaulting to 0, an empty string and an empty list.
 */
package cn.valrorio.finance.pages.bookset.stat.cashflow

internal data class CashflowParam(
    val type: Int = 0,
    val date: String = "",
    val months: List<String> = emptyList()
)
