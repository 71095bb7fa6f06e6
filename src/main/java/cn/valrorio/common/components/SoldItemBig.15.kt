package cn.valrorio.common.components

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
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
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import kotlin.math.ceil

// A composable that draws a single line of sold-item text, sized and optionally shrunk or
// ellipsized to fit its available width.
@Composable
internal fun SoldFastText(
    text: String,
    fontSize: Float,
    color: Color,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    textAlign: TextAlign = TextAlign.Start,
    ellipsize: Boolean = true,
    autoShrink: Boolean = false
) {
    val density = LocalDensity.current
    val sp = getDisplayService().getFontSize(fontSize)
    val textSizePx = with(density) { sp.sp.toPx() }
    val lineHeightPx = with(density) { sp.sp.toPx() }

    val paint = remember(textSizePx, color, bold) {
        TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            this.textSize = textSizePx
            this.color = color.toArgb()
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    val onDraw = remember<CacheDrawScope.() -> DrawResult>(paint, text, autoShrink, ellipsize, textAlign) {
        {
            val maxWidth = size.width.coerceAtLeast(0f)
            val originalWidth = paint.measureText(text)
            val scaleToFit = when {
                // Shrinks only when the text overflows. The zero-width check avoids dividing by
                // zero. For example, 200px of text in 150px gives a scale of 0.75.
                autoShrink && originalWidth > maxWidth && originalWidth > 0f ->
                    (maxWidth / originalWidth).coerceIn(0f, 1f)
                else -> 1f
            }
            val drawPaint = if (scaleToFit < 1f) {
                // Works on a copy so the remembered paint keeps its full size for later redraws
                // and for measuring.
                TextPaint(paint).also { it.textSize = paint.textSize * scaleToFit }
            } else {
                paint
            }
            // Shrinking already makes the full text fit, so ellipsis applies only when not
            // shrinking. In that case drawPaint is paint.
            val drawText = if (autoShrink || !ellipsize) {
                text
            } else {
                TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END).toString()
            }
            val textWidth = drawPaint.measureText(drawText)
            val x = when (textAlign) {
                // When the text overflows, the offset stays at 0 so it starts at the left edge.
                TextAlign.Center -> ((maxWidth - textWidth) / 2f).coerceAtLeast(0f)
                TextAlign.End, TextAlign.Right -> (maxWidth - textWidth).coerceAtLeast(0f)
                else -> 0f
            }
            val fm = drawPaint.fontMetrics
            val textHeight = -fm.ascent + fm.descent
            // Centres the ascent-to-descent box vertically, then shifts down to the baseline. With
            // a height of 40, ascent -12 and descent 4, the box is 16 tall and y = 12 + 12 = 24.
            val y = (size.height - textHeight) / 2f - fm.ascent
            onDrawBehind {
                drawContext.canvas.nativeCanvas.drawText(drawText, x, y, drawPaint)
            }
        }
    }
    val drawModifier = modifier.drawWithCache(onDraw)

    val measurePolicy = remember(paint, text, autoShrink, lineHeightPx) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                val textWidth = paint.measureText(text)
                // Rounds up when shrinking so a fractional width such as 100.4 gets 101px and is
                // not shrunk slightly.
                val width = (if (autoShrink) ceil(textWidth).toInt() else textWidth.toInt())
                    .coerceAtLeast(0)
                    .coerceIn(constraints.minWidth, constraints.maxWidth)
                // The layout is always one line tall, and never less than 1px.
                val height = lineHeightPx.toInt()
                    .coerceAtLeast(1)
                    .coerceIn(constraints.minHeight, constraints.maxHeight)
                return layout(width, height) {}
            }
        }
    }

    Layout(content = {}, modifier = drawModifier, measurePolicy = measurePolicy)
}
