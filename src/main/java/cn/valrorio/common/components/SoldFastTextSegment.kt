/*
 * Holds one styled text run: its size, color, weight and leading gap in dp.
 */
package cn.valrorio.common.components

import androidx.compose.ui.graphics.Color

data class SoldFastTextSegment(
    val text: String,
    val fontSize: Float,
    val color: Color,
    val bold: Boolean = false,
    val gapBeforeDp: Float = 0f,
)
