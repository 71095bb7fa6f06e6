/*
 * Holds one text piece with its paint and gap before it.
 */
package cn.valrorio.common.components

import android.text.TextPaint

internal data class SoldPreparedTextSegment(
    val text: String,
    val paint: TextPaint,
    val gapBeforePx: Float,
)
