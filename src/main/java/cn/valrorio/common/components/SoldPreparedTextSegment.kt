package cn.valrorio.common.components

import android.text.TextPaint

/**
 * gapBeforePx is the space in pixels to leave before this text is drawn.
 */
private data class SoldPreparedTextSegment(
    val text: String,
    val paint: TextPaint,
    val gapBeforePx: Float,
)
