/*
 * Pairs a tooltip row's name and value with the Color that marks it.
 */
package cn.valrorio.book.pages.book.statistics.analysis

import androidx.compose.ui.graphics.Color

internal data class ChartTooltipEntry(val name: String, val value: String, val color: Color)
