/*
 * Describes one filter chip by type and label, plus an optional value.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

internal data class FilterChipData(
    val type: String,
    val label: String,
    val value: String = "",
)
