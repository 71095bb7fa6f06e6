/*
 * Profit query parameters; the defaults are type 0, an empty date and no months.
 */
package cn.valrorio.finance.pages.bookset.stat.profit

internal data class ProfitParam(
    val type: Int = 0,
    val date: String = "",
    val months: List<String> = emptyList(),
)
