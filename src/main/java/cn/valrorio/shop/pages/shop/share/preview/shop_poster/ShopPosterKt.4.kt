package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import cn.valrorio.shop.pages.shop.share.render.shareTemplateTypeface
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

private fun renderPosterLayoutNode(canvas: Canvas, layout: PosterLayoutNode) {
    val rect = RectF(layout.x, layout.y, layout.x + layout.width, layout.y + layout.height)
    // A zero-size node is skipped together with all its children.
    if (rect.width() <= 0f || rect.height() <= 0f) return
    val save = canvas.save()
    // A missing or non-positive opacity means fully opaque
    val opacity = (parseNumeric(layout.style.optValue("opacity")).takeIf { it > 0f } ?: 1f).coerceIn(0f, 1f)
    if (opacity < 1f) {
        // Drawing into one layer fades the node and all its children as a group. For example,
        // opacity 0.5 gives alpha 128.
        canvas.saveLayerAlpha(rect, (opacity * 255).roundToInt())
    }
    val radius = parseLength(layout.style.optValue("borderRadius"), layout.width)
    // When overflow is hidden and the radius is 0, the clip is the plain rect.
    if (radius > 0f || layout.style.optValue("overflow").asString() == "hidden") {
        val clipPath = Path()
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.clipPath(clipPath)
    }
    drawNodeBackground(canvas, rect, layout.style)
    when (layout.node.optValue("type").asString()) {
        "image" -> drawPosterImage(canvas, layout.node.optValue("src").asString(), rect, layout.style)
        "text" -> drawPosterText(canvas, layout.node.optValue("text").asString(), rect, layout.style)
        else -> layout.children.forEach { child ->
            renderPosterLayoutNode(canvas, child.withParentOffset(layout.x, layout.y))
        }
    }
    // The border is drawn after the content so it sits on top of it, and it is still inside the
    // clip.
    drawNodeBorder(canvas, rect, layout.style)
    // The save count was taken before saveLayerAlpha and clipPath, so restoring to it undoes both
    // the opacity layer and the clip.
    canvas.restoreToCount(save)
}

/**
 * Child coordinates are relative to their parent, so each child is shifted by the parent's
 * absolute origin before it is drawn.
 */
private fun PosterLayoutNode.withParentOffset(parentX: Float, parentY: Float): PosterLayoutNode {
    return copy(x = x + parentX, y = y + parentY)
}

private fun drawNodeBackground(canvas: Canvas, rect: RectF, style: JSONObject) {
    val color = resolveNodeColor(style)
    if (Color.alpha(color) <= 0) return
    val radius = parseLength(style.optValue("borderRadius"), rect.width())
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
    }
    if (radius > 0f) canvas.drawRoundRect(rect, radius, radius, paint) else canvas.drawRect(rect, paint)
}

private fun drawNodeBorder(canvas: Canvas, rect: RectF, style: JSONObject) {
    val borderWidth = parseBorderWidth(style)
    val leftWidth = parseBorderSideWidth(style, "borderLeft")
    val bottomWidth = parseBorderSideWidth(style, "borderBottom")
    if (borderWidth > 0f) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = parseBorderColor(style, "border")
            strokeWidth = borderWidth
            this.style = Paint.Style.STROKE
        }
        // The stroke is centred on its path, so insetting by half its width keeps the border
        // inside the rect. For example, width 4 gives an inset of 2.
        val inset = borderWidth / 2f
        val radius = parseLength(style.optValue("borderRadius"), rect.width())
        val strokeRect = RectF(
            rect.left + inset,
            rect.top + inset,
            rect.right - inset,
            rect.bottom - inset
        )
        if (radius > 0f) canvas.drawRoundRect(strokeRect, radius, radius, paint)
        else canvas.drawRect(strokeRect, paint)
    }
    if (leftWidth > 0f) {
        // This line is centred on the rect edge, so half its width falls outside the rect and is
        // cut off whenever the node is clipped.
        canvas.drawLine(
            rect.left,
            rect.top,
            rect.left,
            rect.bottom,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = parseBorderColor(style, "borderLeft")
                strokeWidth = leftWidth
            }
        )
    }
    if (bottomWidth > 0f) {
        canvas.drawLine(
            rect.left,
            rect.bottom,
            rect.right,
            rect.bottom,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = parseBorderColor(style, "borderBottom")
                strokeWidth = bottomWidth
            }
        )
    }
}

private fun drawPosterImage(canvas: Canvas, source: String, rect: RectF, style: JSONObject) {
    val bitmap = decodeBitmap(source) ?: return
    val fit = style.optValue("objectFit").asString().lowercase(Locale.ROOT)
    // "fill" and "contain" both draw the whole bitmap. They differ only in the destination rect,
    // and any other value crops to the rect's aspect ratio.
    val src = when (fit) {
        "fill" -> Rect(0, 0, bitmap.width, bitmap.height)
        "contain" -> Rect(0, 0, bitmap.width, bitmap.height)
        else -> centerCropRect(bitmap.width, bitmap.height, rect.width() / rect.height())
    }
    val dst = if (fit == "contain") containRect(bitmap.width, bitmap.height, rect) else rect
    canvas.drawBitmap(bitmap, src, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    // The bitmap is recycled right after drawing, so it must not be used again.
    bitmap.recycle()
}

private fun drawPosterText(canvas: Canvas, text: String, rect: RectF, style: JSONObject) {
    val paddingLeft = parseLength(style.optValue("paddingLeft"), rect.width())
    val paddingRight = parseLength(style.optValue("paddingRight"), rect.width())
    val paddingTop = parseLength(style.optValue("paddingTop"), rect.height())
    val paddingBottom = parseLength(style.optValue("paddingBottom"), rect.height())
    // This keeps the layout width at least 1 even when padding exceeds the rect width.
    val width = (rect.width() - paddingLeft - paddingRight).roundToInt().coerceAtLeast(1)
    val fontSize = parseLength(style.optValue("fontSize"), rect.height()).takeIf { it > 0f } ?: 24f
    val lineHeight = parseLength(style.optValue("lineHeight"), rect.height()).takeIf { it > 0f }
        ?: (fontSize * 1.35f)
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = parseColor(style.optValue("color").asString(), Color.BLACK)
        textSize = fontSize
        typeface = shareTemplateTypeface(isBoldFontWeight(style.optValue("fontWeight")))
    }
    val align = when (style.optValue("textAlign").asString().lowercase(Locale.ROOT)) {
        "center" -> Layout.Alignment.ALIGN_CENTER
        "right", "end" -> Layout.Alignment.ALIGN_OPPOSITE
        else -> Layout.Alignment.ALIGN_NORMAL
    }
    // The CSS line height becomes extra spacing on top of the font's own line height. For example,
    // a 32.4 line height over a 28 ascent-to-descent span adds 4.4 per line.
    val baseLineHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
    val extraSpacing = maxOf(0f, lineHeight - baseLineHeight)
    // A missing or non-positive lineClamp gives one line, and overflow is ellipsized at the end.
    val maxLines = parseNumeric(style.optValue("lineClamp")).roundToInt().takeIf { it > 0 } ?: 1
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
        .setAlignment(align)
        .setLineSpacing(extraSpacing, 1f)
        .setIncludePad(false)
        .setMaxLines(maxLines)
        .setEllipsize(TextUtils.TruncateAt.END)
        .build()
    val availableHeight = maxOf(0f, rect.height() - paddingTop - paddingBottom)
    // The offset never goes negative, so text taller than the box stays anchored at the top.
    val verticalOffset = when (style.optValue("verticalAlign").asString().lowercase(Locale.ROOT)) {
        "center", "middle" -> maxOf(0f, (availableHeight - layout.height) / 2f)
        "bottom" -> maxOf(0f, availableHeight - layout.height)
        else -> 0f
    }
    canvas.save()
    canvas.translate(rect.left + paddingLeft, rect.top + paddingTop + verticalOffset)
    layout.draw(canvas)
    canvas.restore()
}

private fun parseLength(value: Any?, parentValue: Float): Float {
    if (value == null || value == JSONObject.NULL) return 0f
    return when (value) {
        is Number -> {
            val raw = value.toFloat()
            if (!raw.isFinite()) 0f else raw
        }
        is String -> {
            val text = value.trim()
            when {
                text.isBlank() -> 0f
                text.endsWith("%") -> text.dropLast(1).toFloatOrNull()?.let { it * parentValue / 100f } ?: 0f
                else -> text.replace("rpx", "").replace("px", "").toFloatOrNull() ?: 0f
            }
        }
        else -> 0f
    }
}

private fun parseNumeric(value: Any?): Float {
    if (value == null || value == JSONObject.NULL) return 0f
    return when (value) {
        is Number -> {
            val raw = value.toFloat()
            if (!raw.isFinite()) 0f else raw
        }
        is String -> value.trim().toFloatOrNull() ?: 0f
        else -> 0f
    }
}

private fun resolveNodeWidth(style: JSONObject, parentWidth: Float): Float {
    return parseLength(style.optValue("width"), parentWidth)
}

private fun resolveNodeHeight(style: JSONObject, parentHeight: Float): Float {
    // Without an explicit height, the height is estimated from line metrics. For example, padding
    // 10+10, fontSize 20 and lineClamp 2 give 10+10+20*1.4*2 = 76.
    val explicitHeight = parseLength(style.optValue("height"), parentHeight)
    if (explicitHeight > 0f) return explicitHeight
    val paddingTop = parseLength(style.optValue("paddingTop"), parentHeight)
    val paddingBottom = parseLength(style.optValue("paddingBottom"), parentHeight)
    val lineHeight = parseLength(style.optValue("lineHeight"), parentHeight)
    val lineClamp = maxOf(1f, parseNumeric(style.optValue("lineClamp")))
    if (lineHeight > 0f) return paddingTop + paddingBottom + lineHeight * lineClamp
    val fontSize = parseLength(style.optValue("fontSize"), parentHeight)
    if (fontSize > 0f) return paddingTop + paddingBottom + fontSize * 1.4f * lineClamp
    return 0f
}

private fun resolveNodeX(style: JSONObject, parentWidth: Float): Float {
    return parseLength(style.optValue("left"), parentWidth)
}

private fun resolveNodeY(style: JSONObject, parentHeight: Float): Float {
    return parseLength(style.optValue("top"), parentHeight)
}

/**
 * Any position key, even one holding null, makes the node absolutely positioned without a position
 * value.
 */
private fun hasAbsolutePosition(style: JSONObject): Boolean {
    val position = style.optValue("position").asString()
    return position == "fixed" ||
        position == "absolute" ||
        style.has("left") ||
        style.has("top") ||
        style.has("right") ||
        style.has("bottom")
}

private fun isInlineBlock(node: JSONObject, style: JSONObject, contentWidth: Float): Boolean {
    val display = style.optValue("display").asString().lowercase(Locale.ROOT)
    if (display == "inline-block" || display == "inline") return true
    if (display == "block") return false
    val floatValue = style.optValue("float").asString().lowercase(Locale.ROOT)
    if (floatValue == "left" || floatValue == "right") return true
    // An explicit display other than the inline ones and block, such as "flex", stops the float
    // and image checks from applying.
    if (display.isNotBlank()) return false
    // Images narrower than their container flow inline when no display is given
    if (node.optValue("type").asString() == "image") {
        val width = parseLength(style.optValue("width"), contentWidth)
        return width > 0f && width < contentWidth
    }
    return false
}

private fun estimateInlineTextWidth(node: JSONObject, style: JSONObject, contentWidth: Float, fontSizeBase: Float): Float {
    val text = node.optValue("text").asString()
    if (text.isBlank()) return 0f
    val fontSize = parseLength(style.optValue("fontSize"), fontSizeBase).takeIf { it > 0f } ?: 24f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = fontSize
        typeface = shareTemplateTypeface(isBoldFontWeight(style.optValue("fontWeight")))
    }
    val paddingLeft = parseLength(style.optValue("paddingLeft"), contentWidth)
    val paddingRight = parseLength(style.optValue("paddingRight"), contentWidth)
    // The border counts on both sides. The result never exceeds the container width.
    val borderWidth = parseBorderWidth(style) * 2f
    return minOf(
        contentWidth,
        paint.measureText(text) + paddingLeft + paddingRight + borderWidth + 2f
    )
}

private fun resolveNodeColor(style: JSONObject): Int {
    val backgroundColor = style.optValue("backgroundColor").asString()
    if (backgroundColor.isNotBlank()) return parseColor(backgroundColor, Color.TRANSPARENT)
    val background = style.optValue("background").asString()
    // The shorthand is used only when it starts with "#" or "rgba(". Other values, such as
    // gradients, are treated as transparent.
    if (background.startsWith("#") || background.lowercase(Locale.ROOT).startsWith("rgba(")) {
        return parseColor(background, Color.TRANSPARENT)
    }
    return Color.TRANSPARENT
}

private fun parseBorderWidth(style: JSONObject): Float {
    return parseBorderSideWidth(style, "border")
}

private fun parseBorderSideWidth(style: JSONObject, key: String): Float {
    val border = style.optValue(key).asString()
    // The first token is the width, so "2px solid #ccc" gives 2. A parent value of 0 makes
    // percentage widths resolve to 0.
    return border.split(" ").firstOrNull { it.isNotBlank() }?.let { parseLength(it, 0f) } ?: 0f
}

private fun parseBorderColor(style: JSONObject, key: String): Int {
    val border = style.optValue(key).asString()
    // The last space-separated token is taken as the colour. An unparseable token yields
    // transparent.
    val part = border.split(" ").filter { it.isNotBlank() }.lastOrNull().orEmpty()
    return parseColor(part, Color.TRANSPARENT)
}

private fun parseColor(value: String, fallback: Int): Int {
    val text = value.trim()
    if (text.isBlank()) return fallback
    // Alpha is given as 0..1 and scaled to 0..255. For example, rgba(255,0,0,0.5) gives alpha 128.
    // With fewer than four values, the string falls through to Color.parseColor.
    if (text.lowercase(Locale.ROOT).startsWith("rgba(") && text.endsWith(")")) {
        val numbers = text.substringAfter("(")
            .substringBeforeLast(")")
            .split(",")
        if (numbers.size >= 4) {
            val r = numbers[0].trim().toFloatOrNull() ?: return fallback
            val g = numbers[1].trim().toFloatOrNull() ?: return fallback
            val b = numbers[2].trim().toFloatOrNull() ?: return fallback
            val a = numbers[3].trim().toFloatOrNull() ?: return fallback
            return Color.argb(
                (a * 255).roundToInt().coerceIn(0, 255),
                r.roundToInt().coerceIn(0, 255),
                g.roundToInt().coerceIn(0, 255),
                b.roundToInt().coerceIn(0, 255)
            )
        }
    }
    // Color.parseColor throws on unknown formats, and such formats fall back here.
    return runCatching { Color.parseColor(text) }.getOrDefault(fallback)
}

/**
 * Numeric weights from 700 up count as bold. String weights such as "600" or "bolder" do not.
 */
private fun isBoldFontWeight(value: Any?): Boolean {
    return when (value) {
        is Number -> value.toInt() >= 700
        is String -> {
            val text = value.trim().lowercase(Locale.ROOT)
            text == "bold" || text == "700" || text == "800" || text == "900"
        }
        else -> false
    }
}
