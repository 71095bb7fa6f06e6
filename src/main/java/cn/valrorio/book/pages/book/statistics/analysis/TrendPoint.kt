/*
 * One trend point: its series type, hex colour string, value, month label and index.
 */
package cn.valrorio.book.pages.book.statistics.analysis

internal data class TrendPoint(
    val type: String = "",
    val color: String = "#1D87FF",
    val value: Double = 0.0,
    val month: String = "",
    val index: Int = 0,
)
