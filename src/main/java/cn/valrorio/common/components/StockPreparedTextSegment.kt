/*
 * Holds one run of text with its paint and the pixel gap placed before it.
 */
package cn.valrorio.common.components

import android.text.TextPaint

internal data class StockPreparedTextSegment(
    val text: String,
    val paint: TextPaint,
    val gapBeforePx: Float,
)
