/*
 * Draws text in Compose through the Android canvas, using TextPaint, StaticLayout and drawText
 * instead of Compose text nodes. StockFastText scales the font size with displayService, builds
 * one paint, measures its node from that paint's text width and font metrics, then builds a
 * StaticLayout at the node's final width inside drawWithCache. StockFastSegments makes one paint
 * per segment and sums their widths to ask for a size. At draw time it either shrinks every
 * segment to fit or ellipsizes each one. StockTriangleTag lays small bold white text over a 27.5dp
 * image.
 */
package cn.valrorio.common.components

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import android.text.Layout
import androidx.compose.material3.MaterialTheme
import kotlin.math.roundToInt

/**
 * The image and the text share one Box, and only textModifier places the text. With ellipsize off
 * and a single line, text that does not fit is cut off with no ellipsis.
 */
@Composable
internal fun StockTriangleTag(
    icon: Int,
    text: String,
    modifier: Modifier,
    textModifier: Modifier
) {
    Box(modifier = modifier.size(27.5.dp)) {
        StockAnyImage(icon, null, Modifier.size(27.5.dp))

        StockFastText(
            text = text,
            fontSize = 11f,
            color = Color.White,
            bold = true,
            ellipsize = false,
            modifier = textModifier
        )
    }

}

/**
 * The paint, the draw block and the measure policy are each remembered under their own keys.
 * Measuring and drawing read the same paint, so the node's size matches the drawn glyphs.
 */
@Composable
fun StockFastText(
    text: String,
    fontSize: Float,
    color: Color,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    textAlign: TextAlign = TextAlign.Start,
    ellipsize: Boolean = true,
    maxLines: Int = 1,
    autoShrink: Boolean = false
) {
    val density = LocalDensity.current

    // ===== 关键：字号在 remember 之前统一处理，保证绘制与测量用同一个值 =====
    val fontSizeSp0 = displayService.getFontSize(fontSize)
    val textSizePx = with(density) { fontSizeSp0.sp.toPx() }
    // lineHeightPx is the font size itself; the measured height comes from the paint's font
    // metrics, so ascenders and descenders stay inside the node.
    val lineHeightPx = with(density) { fontSizeSp0.sp.toPx() }   // 行高（基线）
    // A maxLines of zero or less is treated as 1, so both StaticLayout and the height formula
    // below always count at least one line.
    val maxLines = maxLines.coerceAtLeast(1)

    // 只创建一次：随字号、颜色和粗细变化才重建
    val paint = remember(textSizePx, color, bold) {
        // The paint is rebuilt when textSizePx changes, so a change in density or in the
        // displayService size also gives a new paint and, through the keys below, a new layout and
        // policy.
        TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            this.textSize = textSizePx
            this.color = color.toArgb()
            this.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    // 绘制：用原生 StaticLayout，保证样式完全一致；maxLines/宽度变化重算布局
    val drawBlock = remember(maxLines, textAlign, text, paint, ellipsize, autoShrink) {
        { scope: CacheDrawScope ->
            // `size` 就是节点真实宽高
            val wPx = scope.size.width.toInt().coerceAtLeast(1)

            // 在 drawWithCache 内建立布局，尺寸变化才重算
            val layout = StaticLayout.Builder
                .obtain(text, 0, text.length, paint, wPx)
                .setMaxLines(maxLines)
                .setAlignment(
                    when (textAlign) {
                        TextAlign.Center -> android.text.Layout.Alignment.ALIGN_CENTER
                        // End maps to ALIGN_OPPOSITE, the trailing side for the paragraph's
                        // direction. Every other value, including Left, Right and Justify, falls
                        // back to ALIGN_NORMAL.
                        TextAlign.End -> android.text.Layout.Alignment.ALIGN_OPPOSITE
                        else -> android.text.Layout.Alignment.ALIGN_NORMAL
                    }
                )
                .setEllipsize(if (ellipsize) TextUtils.TruncateAt.END else null)
                .apply {
                    // 自动缩放时关闭断字
                    if (autoShrink && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // This is reached only when autoShrink is on, and the SDK check keeps the
                        // call off devices older than Android N.
                        setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE)
                    }
                }
                .build()

            // Only the layout is drawn, with no drawContent call. The StaticLayout is rebuilt only
            // when the node size changes or a new drawBlock is remembered.
            scope.onDrawWithContent {
                // The clip is as wide as the node and as tall as the layout, so glyphs past the
                // right edge are cut off.
                clipRect(0f, 0f, wPx.toFloat(), layout.height.toFloat()) {
                    layout.draw(this.drawContext.canvas.nativeCanvas)
                }
            }
        }
    }

    // ===== 关键：尺寸不写死，用真实文字宽度测量，内容就不会被截断 =====
    val policy = remember(paint, text, maxLines, autoShrink, lineHeightPx) {
        // The node has no children, so the measurables are ignored.
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                // 用 TextPaint 直接量真实宽度（和 StaticLayout 同一套参数），得到“不折行的理想宽度”
                val ideal = paint.measureText(text)



                // 单行：宽度=原文本真实宽度；多行：撑满父约束宽度
                val w = when {
                    // With several lines and a bounded width, the node takes the full maximum
                    // width so StaticLayout can wrap. With an unbounded width it falls back to the
                    // single-line width.
                    maxLines > 1 && constraints.hasBoundedWidth -> constraints.maxWidth
                    else -> {
                        // The width is rounded up, so 52.4px of text gets 53px and the layout is
                        // never narrower than the text.
                        val raw = ceil(ideal.toDouble()).toInt()
                        // For example, 52.4px of text with maxWidth 40 gives 53, which is clamped
                        // to 40. StaticLayout then wraps or ellipsizes at 40px.
                        raw.coerceAtLeast(0).coerceIn(constraints.minWidth, constraints.maxWidth)
                    }
                }
                // 高度：按真实行高 × 最大行数
                val fm = paint.fontMetrics
                // Each line gets its ascent-to-descent span, plus the extra top and bottom extents
                // once. With ascent -10, descent 3, top -12, bottom 4 and two lines, the height is
                // 13*2 + 2 + 1 = 29.
                val h = ceil((fm.descent - fm.ascent) * maxLines + (fm.ascent - fm.top) + (fm.bottom - fm.descent))
                    .toInt().coerceAtLeast(1)
                    .coerceIn(constraints.minHeight, constraints.maxHeight)
                // No children are placed.
                return layout(w, h) {}
            }
        }
    }

    // The content is empty, so every pixel comes from drawWithCache.
    Layout(content = {}, modifier = modifier.drawWithCache(drawBlock), measurePolicy = policy)
}

/**
 * fontSize goes through displayService just as in StockFastText. gapBeforeDp is horizontal space
 * in dp drawn before this segment's text.
 */
data class StockFastTextSegment(
    val text: String,
    val fontSize: Float,
    val color: Color,
    val bold: Boolean = false,
    val gapBeforeDp: Float = 0f,
)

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
    /**
     * The paints are rebuilt only when the list, density or bold changes. Because segments are
     * data classes, an equal list with new instances keeps the cached paints.
     */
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

    /**
     * The width is summed on every recomposition from the cached paints: each segment adds its gap
     * plus its unscaled text width.
     */
    var widthPx = 0.0
    preparedSegments.forEach { segment ->
        widthPx += segment.gapBeforePx + segment.paint.measureText(segment.text)
    }
    /**
     * An empty list or empty text gives 0, which is raised to 1 so the node is never zero-sized.
     */
    val measuredWidth = widthPx.toFloat().coerceAtLeast(1f)
    // The width is rounded up so the full text fits unscaled and unellipsized, e.g. 100.3 px asks
    // for 101 px, where rounding would give 100.
    val desiredWidth = ceil(measuredWidth).toInt()
        .coerceAtLeast(1)
    /**
     * The height is the largest text size in px, rounded. For example, 12px and 16.4px give 16. An
     * empty list gives 1.
     */
    val heightPx = preparedSegments
        .maxOfOrNull { it.paint.textSize }
        ?.roundToInt()
        ?.coerceAtLeast(1)
        ?: 1

    Layout(
        modifier = modifier.drawWithCache {
            // For example, a measured width of 200 in a 150px node gives a scale of 0.75. Without
            // autoShrink the scale stays 1.
            val scale = if (autoShrink && measuredWidth > size.width && measuredWidth > 0f) {
                (size.width / measuredWidth).coerceIn(0f, 1f)
            } else {
                1f
            }
            // Scaled copies are made with TextPaint's copy constructor, so the remembered paints
            // keep their full size for later cache rebuilds.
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
                    // The space left is measured from the current pen position to the right edge.
                    // A segment whose gap already reaches the edge is skipped.
                    val segmentWidth = size.width - startX
                    if (segmentWidth <= 0f) return@forEach
                    // With autoShrink the full text is drawn after scaling. Only without it is
                    // each segment cut to the space left.
                    val visibleText = if (autoShrink) {
                        segment.text
                    } else {
                        TextUtils.ellipsize(segment.text, segment.paint, segmentWidth, TextUtils.TruncateAt.END).toString()
                    }
                    val metrics = segment.paint.fontMetrics
                    // The ascent-to-descent box is centred vertically. For example, a height of
                    // 20, ascent -11 and descent 3 give a baseline at (20+11-3)/2 = 14.
                    val y = (size.height - metrics.ascent - metrics.descent) / 2f
                    drawContext.canvas.nativeCanvas.drawText(visibleText, startX, y, segment.paint)
                    // The pen advances by the width of the string actually drawn, which is shorter
                    // when it was ellipsized.
                    startX += segment.paint.measureText(visibleText)
                }
            }
        },
        measurePolicy = remember(desiredWidth, heightPx) {
            // The remembered width and height are clamped into the parent constraints, and the
            // measurables are ignored.
            MeasurePolicy { _, constraints ->
                val width = desiredWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = heightPx.coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(width, height) {}
            }
        },
    )
}
