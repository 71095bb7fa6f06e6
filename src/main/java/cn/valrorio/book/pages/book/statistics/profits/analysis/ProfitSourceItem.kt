/*
 * Holds one named profit source and its numeric value, defaulting to empty and zero.
 */
package cn.valrorio.book.pages.book.statistics.profits.analysis

internal data class ProfitSourceItem(
    val name: String = "",
    val value: Double = 0.0,
)
