/*
 * Pairs a name with a rate and a count, both defaulting to zero.
 */
package cn.valrorio.book.pages.book.statistics.analysis

internal data class ProfitRateSalesItem(
    val name: String = "",
    val rate: Double = 0.0,
    val count: Double = 0.0,
)
