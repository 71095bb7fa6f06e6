/*
 * Describes one named line series, keeping both a Compose Color and its raw color string with its
 * values.
 */
package cn.valrorio.book.pages.book.statistics.analysis

import androidx.compose.ui.graphics.Color

internal data class LineSeries(
    val name: String,
    val color: Color,
    val rawColor: String,
    val values: List<Double>
)
