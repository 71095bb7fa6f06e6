package cn.valrorio.common.components

import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import kotlin.math.ceil
import kotlin.math.roundToInt

data class StockFastTextSegment(
    val fontSize: Int,
    val color: Color,
    val text: String,
    val bold: Boolean = false,
    val gapBeforeDp: Float = 0f,
)

private data class StockPreparedTextSegment(
    val text: String,
    val paint: TextPaint,
    val gapBeforePx: Float,
)

@Composable
private fun StockFastText(
    item: StockItem,
    field: StockColumnField,
    color: Color,
    maxLines: Int = 1,
    ellipsize: Boolean = maxLines <= 1,
    textAlign: TextAlign = TextAlign.Start,
    autoShrink: Boolean = false,
    useCellTextColor: Boolean = false,
    stabilizeBuySellColor: Boolean = false,
    composeProfile: StockRealtimeComposePerformanceProfile? = null,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val resolvedTextColor = if (useCellTextColor) {
        color
    } else {
        realTimeColor(
            item = item,
            field = field,
            defaultColor = color,
            tradeUp = MaterialTheme.colorScheme.onSurface,
            tradeDown = MaterialTheme.colorScheme.tertiary,
            stabilizeBuySellColor = stabilizeBuySellColor,
        )
    }
    val paint = remember(resolvedTextColor) {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = resolvedTextColor.toArgb()
        }
    }
    val text = DisplayUtils.getDisplayValue(item, field)
    /**
     * The remembered paint is keyed only on colour, so alignment, typeface and size are reset on
     * every recomposition; size follows item.fontLevel, e.g. level 1 asks for font size 12.
     */
    paint.textAlign = Paint.Align.LEFT
    paint.typeface = Typeface.DEFAULT
    paint.textSize = with(density) { displayService.getFontSize(10 + item.fontLevel * 2).sp.toPx() }
    Layout(
        modifier = modifier.drawWithCache {
            val width = this.size.width.coerceAtLeast(0f)
            val staticLayout = if (maxLines > 1) {
                // Keeps the layout width at least 1 px while the box has no width yet.
                val layoutWidth = width.roundToInt().coerceAtLeast(1)
                val alignment = when (textAlign) {
                    TextAlign.Center -> Layout.Alignment.ALIGN_CENTER
                    TextAlign.End, TextAlign.Right -> Layout.Alignment.ALIGN_OPPOSITE
                    else -> Layout.Alignment.ALIGN_NORMAL
                }
                StaticLayout.Builder.obtain(text, 0, text.length, paint, layoutWidth)
                    .setAlignment(alignment)
                    .setIncludePad(false)
                    .setLineSpacing(0f, 1f)
                    .setMaxLines(maxLines)
                    .setEllipsize(if (ellipsize) TextUtils.TruncateAt.END else null)
                    .build()
            } else {
                null
            }
            val textToShow: String
            val drawPaint: TextPaint
            val textX: Float
            val textY: Float
            if (staticLayout == null) {
                val textWidth = paint.measureText(text)
                // The positive-width check avoids dividing by zero for empty text; the scale stays
                // within 0..1.
                val scale = if (autoShrink && textWidth > width && textWidth > 0f) {
                    (width / textWidth).coerceIn(0f, 1f)
                } else {
                    1f
                }
                drawPaint = if (scale < 1f) {
                    // Scales a copy so the remembered paint keeps its full size for later draws.
                    TextPaint(paint).also { it.textSize = paint.textSize * scale }
                } else {
                    paint
                }
                textToShow = if (!autoShrink && ellipsize) {
                    // Measured with the unscaled paint; this branch only runs without autoShrink,
                    // where the scale is always 1.
                    TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END).toString()
                } else {
                    text
                }
                val displayTextWidth = drawPaint.measureText(textToShow)
                textX = when (textAlign) {
                    // Text wider than the box starts at the left edge instead of a negative x.
                    TextAlign.Center -> ((width - displayTextWidth) / 2f).coerceAtLeast(0f)
                    TextAlign.End, TextAlign.Right -> (width - displayTextWidth).coerceAtLeast(0f)
                    else -> 0f
                }
                val metrics = drawPaint.fontMetrics
                // Centres the glyph box vertically: ascent is negative, so with height 40, ascent
                // -30 and descent 8 the baseline is (40 + 30 - 8) / 2 = 31.
                textY = (size.height - metrics.ascent - metrics.descent) / 2f
            } else {
                // Unused placeholders; the multi-line path draws the StaticLayout instead.
                textToShow = ""
                textX = 0f
                textY = 0f
                drawPaint = paint
            }
            onDrawBehind {
                val canvas = drawContext.canvas
                if (staticLayout != null) {
                    staticLayout.draw(canvas.nativeCanvas)
                } else {
                    canvas.nativeCanvas.drawText(textToShow, textX, textY, drawPaint)
                }
            }
        },
    ) { _, constraints ->
        layout(width = constraints.maxWidth, height = constraints.maxHeight) {}
    }
}

// Draws styled text segments on one line; with autoShrink they are scaled down to fit,
// otherwise each segment is ellipsized at the available width.
@Composable
fun StockFastSegments(
    segments: List<StockFastTextSegment>,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    autoShrink: Boolean = false,
) {
    val density = LocalDensity.current
    // Paints are built once per segments, density and bold; display font settings are not part of
    // the key.
    val preparedSegments = remember(segments, density, bold) {
        segments.map { segment ->
            val fontSize = with(density) { displayService.getFontSize(segment.fontSize).sp.toPx() }
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                textSize = fontSize
                color = segment.color.toArgb()
                typeface = if (bold || segment.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            StockPreparedTextSegment(
                text = segment.text,
                paint = paint,
                gapBeforePx = with(density) { segment.gapBeforeDp.dp.toPx() },
            )
        }
    }

    var widthPx = 0.0
    preparedSegments.forEach { segment ->
        widthPx += segment.gapBeforePx + segment.paint.measureText(segment.text)
    }
    val measuredWidth = widthPx.toFloat().coerceAtLeast(1f)
    // With autoShrink the width is rounded up so the full text fits unscaled, e.g. 100.3 px asks
    // for 101 px, where rounding would give 100.
    val desiredWidth = (if (autoShrink) ceil(measuredWidth).toInt() else measuredWidth.roundToInt())
        .coerceAtLeast(1)
    // Height is the largest text size in px, not the line height; an empty list gives 1.
    val heightPx = preparedSegments
        .maxOfOrNull { it.paint.textSize }
        ?.roundToInt()
        ?.coerceAtLeast(1)
        ?: 1

    Layout(
        modifier = modifier.drawWithCache {
            // Scaling is based on the final drawn width; gaps shrink by the same factor, so
            // spacing stays in proportion.
            val scale = if (autoShrink && measuredWidth > size.width && measuredWidth > 0f) {
                (size.width / measuredWidth).coerceIn(0f, 1f)
            } else {
                1f
            }
            val drawSegments = if (scale < 1f) {
                preparedSegments.map { segment ->
                    StockPreparedTextSegment(
                        text = segment.text,
                        paint = TextPaint(segment.paint).also { it.textSize = segment.paint.textSize * scale },
                        gapBeforePx = segment.gapBeforePx * scale,
                    )
                }
            } else {
                preparedSegments
            }
            onDrawBehind {
                var startX = 0f
                drawSegments.forEach { segment ->
                    startX += segment.gapBeforePx
                    // Width left for this segment; a segment with no room is skipped.
                    val segmentWidth = size.width - startX
                    if (segmentWidth <= 0f) return@forEach
                    val visibleText = if (autoShrink) {
                        segment.text
                    } else {
                        TextUtils.ellipsize(segment.text, segment.paint, segmentWidth, TextUtils.TruncateAt.END).toString()
                    }
                    val metrics = segment.paint.fontMetrics
                    // Each segment is centred on its own metrics, so mixed sizes share a vertical
                    // centre rather than a baseline.
                    val y = (size.height - metrics.ascent - metrics.descent) / 2f
                    drawContext.canvas.nativeCanvas.drawText(visibleText, startX, y, segment.paint)
                    // Advances by the text actually drawn, which may be the ellipsized form.
                    startX += segment.paint.measureText(visibleText)
                }
            }
        },
        measurePolicy = remember(desiredWidth, heightPx) {
            // The policy is recreated only when the desired size changes; the result is clamped to
            // the incoming constraints.
            MeasurePolicy { _, constraints ->
                val width = desiredWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = heightPx.coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(width, height) {}
            }
        },
    )
}
