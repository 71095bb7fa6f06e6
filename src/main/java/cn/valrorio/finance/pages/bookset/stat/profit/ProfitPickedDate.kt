/*
 * Holds a chosen year text, a month number and a list of month strings.
 */
package cn.valrorio.finance.pages.bookset.stat.profit

internal data class ProfitPickedDate(
    val yearText: String,
    val monthNum: Int,
    val months: List<String>,
)
