/*
 * Holds a numeric axis range from min to max, plus its tick values.
 */
package cn.valrorio.book.pages.book.statistics.analysis

internal data class MixedLineAxisScale(
    val min: Double,
    val max: Double,
    val ticks: List<Double>,
)
