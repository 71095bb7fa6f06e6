/*
 * Bundles one calculator key's label, a separate value string, its colors and font size, and an
 * image resource id that defaults to null.
 */
package cn.valrorio.discover.pages.discover.calculator.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit

internal data class CalculatorKeySpec(
    val label: String,
    val value: String,
    val backgroundColor: Color,
    val textColor: Color,
    val fontSize: TextUnit,
    val imageRes: Int? = null,
)
