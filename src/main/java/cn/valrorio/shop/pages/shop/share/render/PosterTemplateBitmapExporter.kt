/*
 * Renders poster template data to a JPEG in the app cache. The exporter sizes an ARGB bitmap from
 * the root dimensions and paints the page background. It then walks the layout tree depth-first,
 * drawing each node's fill, clip, content and border in that order. At every level, nodes are
 * drawn in ascending zIndex order. Each node's canvas state is saved and restored in a finally
 * block, so its clips and opacity layers never leak to siblings. Image nodes fetch their bitmap
 * over the network on the calling thread, text nodes are laid out with StaticLayout, and colours
 * go through a small CSS parser that falls back to a default the caller supplies.
 */
package cn.valrorio.shop.pages.shop.share.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Locale
import kotlin.io.use
import kotlin.math.roundToInt

/**
 * 将海报模板数据用 Android Canvas 绘制为 Bitmap，并保存为缓存目录下的 JPEG。
 *
 * 返回文件绝对路径；失败时返回空字符串。
 */
fun exportPosterCssDataToFile(
  context: Context,
  cssData: PosterCssData,
  filePrefix: String = "share_template"
): String {
  // Any exception from sizing, drawing or writing is caught here and turned into the empty-string
  // result, so callers test the returned path instead of catching anything.
  return try {
    // Sizes are rounded to whole pixels and kept at least 1, because createBitmap rejects zero or
    // negative dimensions; for example, a root 0 wide still yields a bitmap 1 pixel wide.
    val outputWidth = resolvePosterRootWidth(cssData).roundToInt().coerceAtLeast(1)
    val outputHeight = resolvePosterRootHeight(cssData).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
    // The inner finally recycles the bitmap whether compression succeeds or throws, and it runs
    // before the outer catch maps a failure to the empty string.
    try {
      val canvas = Canvas(bitmap)
      drawPosterCssData(
        canvas = canvas,
        cssData = cssData,
        outputWidth = outputWidth.toFloat(),
        outputHeight = outputHeight.toFloat()
      )
      // Output goes to a fixed subfolder of the cache directory, which is created on first use.
      val outputDir = File(context.cacheDir, "share_preview_download")
      if (!outputDir.exists()) {
        outputDir.mkdirs()
      }
      // The millisecond timestamp keeps successive exports with the same prefix from overwriting
      // each other, unless two exports run within the same millisecond.
      val outputFile = File(outputDir, "${filePrefix}_${System.currentTimeMillis()}.jpg")
      // JPEG stores no alpha channel, so only the colour of the drawn result is kept, at the
      // maximum quality setting of 100.
      FileOutputStream(outputFile).use { output ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
      }
      outputFile.absolutePath
    } finally {
      bitmap.recycle()
    }
  } catch (e: Exception) {
    ""
  }
}

/**
 * 把整套海报数据按 0 基准坐标逐层绘制到目标画布上。
 */
private fun drawPosterCssData(
  canvas: Canvas,
  cssData: PosterCssData,
  outputWidth: Float,
  outputHeight: Float
) {
  // A non-positive root size falls back to the output size, which keeps that axis scale at 1 and
  // avoids dividing by zero.
  val renderRootWidth = resolvePosterRootWidth(cssData).takeIf { it > 0f } ?: outputWidth
  val renderRootHeight = resolvePosterRootHeight(cssData).takeIf { it > 0f } ?: outputHeight
  // The scales map template units to output pixels. Because the output is the rounded root size,
  // they sit near 1; for example, a root 750.4 wide drawn into 750 pixels gives a scaleX of about
  // 0.99947.
  val scaleX = outputWidth / renderRootWidth
  val scaleY = outputHeight / renderRootHeight
  // backgroundColor wins over background, and the page is white when both are missing or cannot be
  // parsed.
  val backgroundColor = cssColor(
    value = cssData.css.backgroundColor,
    defaultColor = cssColor(cssData.css.background, Color.WHITE)
  )
  canvas.drawColor(backgroundColor)
  val rootLayouts = buildPosterRootLayouts(cssData)
  // sortedBy is stable, so nodes with equal zIndex, or with none (treated as 0), keep their list
  // order. Higher values paint later and therefore land on top.
  rootLayouts.sortedBy { it.style.zIndex ?: 0f }.forEach { layoutNode ->
    drawPosterLayoutNode(
      canvas = canvas,
      layoutNode = layoutNode,
      parentLeft = 0f,
      parentTop = 0f,
      scaleX = scaleX,
      scaleY = scaleY
    )
  }
}

/**
 * 绘制单个节点，并保留组件自己的背景、圆角和 opacity。
 */
private fun drawPosterLayoutNode(
  canvas: Canvas,
  layoutNode: PosterTemplateLayoutNode,
  parentLeft: Float,
  parentTop: Float,
  scaleX: Float,
  scaleY: Float
) {
  val style = layoutNode.style
  // Layout x and y are relative to the parent, so absolute coordinates add up down the recursion
  // and are only scaled to output pixels at the end.
  val absoluteLeft = parentLeft + layoutNode.x
  val absoluteTop = parentTop + layoutNode.y
  val outputRect = RectF(
    absoluteLeft * scaleX,
    absoluteTop * scaleY,
    (absoluteLeft + layoutNode.width) * scaleX,
    (absoluteTop + layoutNode.height) * scaleY
  )
  // The radius is resolved against the node width and scaled by the mean of both axis scales,
  // because a rounded corner takes a single radius.
  val radius = parsePosterLength(style.borderRadius, layoutNode.width) * ((scaleX + scaleY) / 2f)
  // As with the page background, backgroundColor wins over background, but the fallback here is
  // transparent, so plain containers paint no fill.
  val backgroundColor = cssColor(style.backgroundColor, cssColor(style.background, Color.TRANSPARENT))
  val opacity = style.opacity?.coerceIn(0f, 1f) ?: 1f
  // Partial opacity needs an offscreen layer so that the node and all of its children fade
  // together. Full opacity only needs a plain save so that later clips can be undone. In both
  // cases the returned count is restored in finally.
  val layerCount = if (opacity < 1f) {
    val layerPaint = Paint().apply {
      // For example, an opacity of 0.5 gives alpha 127, because toInt truncates 127.5.
      alpha = (opacity * 255f).toInt().coerceIn(0, 255)
    }
    canvas.saveLayer(null, layerPaint)
  } else {
    canvas.save()
  }
  try {
    // The fill is drawn before any clip is set, using the same rounded rectangle, so it keeps the
    // corner shape on its own.
    if (backgroundColor != Color.TRANSPARENT) {
      val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
      canvas.drawRoundRect(outputRect, radius, radius, fillPaint)
    }
    // The clip is set after the fill and before the content, so images, text and children cannot
    // paint outside the rounded bounds. With a radius of 0 and overflow hidden, the clip is a
    // plain rectangle.
    if (radius > 0f || style.overflow == "hidden") {
      val clipPath = Path().apply {
        addRoundRect(outputRect, radius, radius, Path.Direction.CW)
      }
      canvas.clipPath(clipPath)
    }
    // Only types other than image and text recurse into children, so any children of an image or
    // text node are not drawn.
    when (layoutNode.node.type) {
      "image" -> drawPosterImage(
        canvas = canvas,
        source = layoutNode.node.src,
        targetRect = outputRect,
        style = style,
        radius = radius
      )
      "text" -> drawPosterText(
        canvas = canvas,
        text = layoutNode.node.text,
        targetRect = outputRect,
        style = style,
        parentWidth = layoutNode.width,
        parentHeight = layoutNode.height,
        scaleX = scaleX,
        scaleY = scaleY
      )
      else -> {
        // Children receive this node's absolute position as their origin and the same scales, so
        // nesting depth does not change their sizing.
        layoutNode.children.sortedBy { it.style.zIndex ?: 0f }.forEach { child ->
          drawPosterLayoutNode(
            canvas = canvas,
            layoutNode = child,
            parentLeft = absoluteLeft,
            parentTop = absoluteTop,
            scaleX = scaleX,
            scaleY = scaleY
          )
        }
      }
    }
    // The border is painted after the content, so it sits on top. When a clip was set, it still
    // applies here, and it cuts off the outer half of the centred stroke.
    drawPosterBorder(
      canvas = canvas,
      outputRect = outputRect,
      style = style,
      radius = radius,
      parentWidth = layoutNode.width,
      parentHeight = layoutNode.height,
      scaleX = scaleX,
      scaleY = scaleY
    )
  } finally {
    // Restoring to the saved count drops the clip and composites any opacity layer at its alpha.
    canvas.restoreToCount(layerCount)
  }
}

/**
 * 绘制图片节点：跳过透明占位图，按 object-fit 居中裁切或完整放入。
 */
private fun drawPosterImage(
  canvas: Canvas,
  source: String,
  targetRect: RectF,
  style: PosterTemplateCss,
  radius: Float
) {
  // The query string is ignored for this match, so the placeholder path is also skipped when it
  // carries query parameters.
  if (source.substringBefore('?').endsWith("/static/icon/alpha.png", ignoreCase = true)) {
    return
  }
  // A blank source, a failed download or a null decode all stop drawing without an error, leaving
  // the node's fill visible.
  val bitmap = decodePosterBitmap(source) ?: return
  try {
    // This clip repeats the one set by drawPosterLayoutNode, and its own save keeps it limited to
    // this image.
    val saveCount = canvas.save()
    if (radius > 0f || style.overflow == "hidden") {
      val clipPath = Path().apply {
        addRoundRect(targetRect, radius, radius, Path.Direction.CW)
      }
      canvas.clipPath(clipPath)
    }
    val objectFit = style.objectFit.orEmpty()
    // Any objectFit value other than contain, including an empty one, is treated as cover: the
    // source is cropped to the target's aspect ratio and stretched to fill the target.
    val sourceRect = if (objectFit == "contain") {
      Rect(0, 0, bitmap.width, bitmap.height)
    } else {
      centerCropRect(
        sourceWidth = bitmap.width,
        sourceHeight = bitmap.height,
        targetAspect = targetRect.width() / targetRect.height()
      )
    }
    val drawRect = if (objectFit == "contain") {
      containTargetRect(bitmap.width, bitmap.height, targetRect)
    } else {
      targetRect
    }
    canvas.drawBitmap(
      bitmap,
      sourceRect,
      drawRect,
      Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    )
    canvas.restoreToCount(saveCount)
  } finally {
    // The bitmap decoded here is owned by this function and is recycled even if drawing throws.
    bitmap.recycle()
  }
}

/**
 * 绘制文本节点，按当前节点尺寸与对齐方式直接绘制到 Canvas。
 */
private fun drawPosterText(
  canvas: Canvas,
  text: String,
  targetRect: RectF,
  style: PosterTemplateCss,
  parentWidth: Float,
  parentHeight: Float,
  scaleX: Float,
  scaleY: Float
) {
  // Blank text draws nothing, which also skips all padding and layout work.
  if (text.isBlank()) return
  // Horizontal padding resolves against the node width and vertical padding against its height,
  // and each is then scaled on its own axis.
  val paddingLeft = parsePosterLength(style.paddingLeft, parentWidth) * scaleX
  val paddingRight = parsePosterLength(style.paddingRight, parentWidth) * scaleX
  val paddingTop = parsePosterLength(style.paddingTop, parentHeight) * scaleY
  val paddingBottom = parsePosterLength(style.paddingBottom, parentHeight) * scaleY
  val contentRect = RectF(
    targetRect.left + paddingLeft,
    targetRect.top + paddingTop,
    targetRect.right - paddingRight,
    targetRect.bottom - paddingBottom
  )
  // Padding that uses up the whole box leaves no room, so nothing is drawn.
  if (contentRect.width() <= 0f || contentRect.height() <= 0f) return
  val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = cssColor(style.color, Color.BLACK)
    // fontSize resolves against the node height. A missing or non-positive value falls back to 14
    // units, and the result is scaled by scaleY only.
    textSize = (parsePosterLength(style.fontSize, parentHeight).takeIf { it > 0f } ?: 14f) * scaleY
    // The weight counts as bold for the keyword bold or a numeric weight of at least 600; for
    // example, 500 is regular and 700 is bold.
    typeface = shareTemplateTypeface(
      bold = style.fontWeight == "bold" || (style.fontWeight?.toIntOrNull() ?: 0) >= 600
    )
  }
  // ALIGN_OPPOSITE means right-aligned for left-to-right text. Any other textAlign, such as
  // justify, falls back to ALIGN_NORMAL.
  val alignment = when (style.textAlign) {
    "center" -> Layout.Alignment.ALIGN_CENTER
    "right" -> Layout.Alignment.ALIGN_OPPOSITE
    else -> Layout.Alignment.ALIGN_NORMAL
  }
  // Without a usable lineHeight, 1.2 times the text size is used; for example, a 20-pixel font
  // gives 24-pixel lines.
  val lineHeight = parsePosterLength(style.lineHeight, parentHeight)
    .takeIf { it > 0f }
    ?.times(scaleY)
    ?: textPaint.textSize * 1.2f
  // The difference between the wanted line height and the font's natural height (descent minus
  // ascent) is passed as extra spacing. It is negative when lineHeight is tighter than the font;
  // for example, a lineHeight of 24 with a natural height of 23.4 adds 0.6.
  val additionalSpacing = lineHeight - (textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent)
  // The wrap width is the content width truncated to whole pixels and kept at least 1, because
  // StaticLayout needs a positive width.
  val layout = StaticLayout.Builder
    .obtain(text, 0, text.length, textPaint, contentRect.width().toInt().coerceAtLeast(1))
    .setAlignment(alignment)
    .setLineSpacing(additionalSpacing, 1f)
    .setIncludePad(false)
    .setMaxLines(style.lineClamp ?: Int.MAX_VALUE)
    .apply {
      // End ellipsizing is applied only with a clamp or with hidden overflow, so text cut at the
      // line limit shows an ellipsis on its last visible line.
      if (style.lineClamp != null || style.overflow == "hidden") {
        setEllipsize(TextUtils.TruncateAt.END)
        setEllipsizedWidth(contentRect.width().toInt().coerceAtLeast(1))
      }
    }
    .build()
  // A single line is treated as exactly lineHeight tall and is pushed down by half the extra
  // spacing, which centres its glyphs in that line box. Multi-line text uses the layout's own
  // height and gets no shift.
  val isSingleLine = layout.lineCount == 1
  val measuredHeight = if (isSingleLine) lineHeight else layout.height.toFloat()
  val singleLineOffset = if (isSingleLine) additionalSpacing / 2f else 0f
  // middle or center centres the block, bottom aligns it to the bottom, and any other value leaves
  // it at the top. For example, a 100-pixel content box holding 24-pixel text gets an offset of 38
  // when centred, and taller text gets a negative offset.
  val verticalOffset = when (style.verticalAlign.orEmpty().trim().lowercase(Locale.ROOT)) {
    "middle", "center" -> (contentRect.height() - measuredHeight) / 2f
    "bottom" -> contentRect.height() - measuredHeight
    else -> 0f
  }
  val saveCount = canvas.save()
  // Unlike the exact-match overflow checks above, this one trims and ignores case, and it clips to
  // the padded content box rather than to the node's rounded box.
  if (style.overflow.orEmpty().trim().equals("hidden", ignoreCase = true)) {
    canvas.clipRect(contentRect)
  }
  // StaticLayout draws from its own origin, so the canvas is moved to the top-left of the content
  // box plus both vertical offsets. The restore below undoes the move and the clip.
  canvas.translate(contentRect.left, contentRect.top + verticalOffset + singleLineOffset)
  layout.draw(canvas)
  canvas.restoreToCount(saveCount)
}

/**
 * 绘制边框。
 */
private fun drawPosterBorder(
  canvas: Canvas,
  outputRect: RectF,
  style: PosterTemplateCss,
  radius: Float,
  parentWidth: Float,
  parentHeight: Float,
  scaleX: Float,
  scaleY: Float
) {
  // The full border stroke scales by the mean of the two axis scales, like the radius, while each
  // side strip below scales on a single axis.
  val stroke = (scaleX + scaleY) / 2f
  val borderWidth = parsePosterBorderWidth(style)
  val borderColor = cssColor(cssBorderColor(style.border), Color.TRANSPARENT)
  // A border is drawn only when it has both a positive width and a non-transparent colour. A
  // declaration without a # or rgb colour token resolves to transparent and draws nothing.
  if (borderWidth > 0f && borderColor != Color.TRANSPARENT) {
    canvas.drawRoundRect(
      outputRect,
      radius,
      radius,
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = borderColor
        this.style = Paint.Style.STROKE
        strokeWidth = borderWidth * stroke
      }
    )
  }
  val leftWidth = parsePosterBorderLeftWidth(style)
  val leftColor = cssColor(cssBorderColor(style.borderLeft), Color.TRANSPARENT)
  if (leftWidth > 0f && leftColor != Color.TRANSPARENT) {
    // The left and bottom borders are filled strips inside the node's edge that ignore the radius,
    // rather than strokes.
    canvas.drawRect(
      outputRect.left,
      outputRect.top,
      outputRect.left + leftWidth * scaleX,
      outputRect.bottom,
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = leftColor
        this.style = Paint.Style.FILL
      }
    )
  }
  val bottomWidth = parsePosterBorderBottomWidth(style)
  val bottomColor = cssColor(cssBorderColor(style.borderBottom), Color.TRANSPARENT)
  if (bottomWidth > 0f && bottomColor != Color.TRANSPARENT) {
    canvas.drawRect(
      outputRect.left,
      outputRect.bottom - bottomWidth * scaleY,
      outputRect.right,
      outputRect.bottom,
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = bottomColor
        this.style = Paint.Style.FILL
      }
    )
  }
}

/**
 * 读取网络图片，失败时返回 null。
 */
private fun decodePosterBitmap(source: String): Bitmap? {
  val target = source.trim()
  if (target.isBlank()) return null
  // runCatching turns malformed URLs, timeouts and read errors into null, and BitmapFactory also
  // yields null when the bytes are not an image.
  return runCatching {
    val connection = URL(target).openConnection()
    // Connecting and reading are each limited to 8 seconds per image.
    connection.connectTimeout = 8000
    connection.readTimeout = 8000
    connection.getInputStream().use { BitmapFactory.decodeStream(it) }
  }.getOrNull()
}

/**
 * 以目标宽高比居中裁切位图，模拟浏览器 object-fit: cover。
 */
private fun centerCropRect(sourceWidth: Int, sourceHeight: Int, targetAspect: Float): Rect {
  // Degenerate sizes or aspect ratios produce an empty rectangle.
  if (sourceWidth <= 0 || sourceHeight <= 0 || targetAspect <= 0f) {
    return Rect(0, 0, 0, 0)
  }
  val sourceAspect = sourceWidth.toFloat() / sourceHeight.toFloat()
  // A source wider than the target keeps its full height and trims the sides; otherwise it keeps
  // its full width and trims the top and bottom. For example, a 1000x500 source for a square
  // target keeps a width of 500 starting at left 250.
  return if (sourceAspect > targetAspect) {
    val keepWidth = (sourceHeight * targetAspect).roundToInt().coerceAtLeast(1)
    val left = ((sourceWidth - keepWidth) / 2).coerceAtLeast(0)
    // Clamping to the source edge absorbs rounding, so the crop never reaches past the bitmap.
    Rect(left, 0, (left + keepWidth).coerceAtMost(sourceWidth), sourceHeight)
  } else {
    val keepHeight = (sourceWidth / targetAspect).roundToInt().coerceAtLeast(1)
    val top = ((sourceHeight - keepHeight) / 2).coerceAtLeast(0)
    Rect(0, top, sourceWidth, (top + keepHeight).coerceAtMost(sourceHeight))
  }
}

/**
 * 按图片宽高比完整放入目标矩形，模拟浏览器 object-fit: contain。
 */
private fun containTargetRect(sourceWidth: Int, sourceHeight: Int, targetRect: RectF): RectF {
  // With degenerate sizes, the whole target rectangle is used unchanged.
  if (sourceWidth <= 0 || sourceHeight <= 0 || targetRect.width() <= 0f || targetRect.height() <= 0f) {
    return targetRect
  }
  val sourceAspect = sourceWidth.toFloat() / sourceHeight.toFloat()
  val targetAspect = targetRect.width() / targetRect.height()
  // A wider source fills the target's width and leaves equal gaps above and below; for example, a
  // 200x100 image in a 100x100 box draws 100x50 with a top offset of 25.
  return if (sourceAspect > targetAspect) {
    val drawHeight = targetRect.width() / sourceAspect
    val top = targetRect.top + (targetRect.height() - drawHeight) / 2f
    RectF(targetRect.left, top, targetRect.right, top + drawHeight)
  } else {
    val drawWidth = targetRect.height() * sourceAspect
    val left = targetRect.left + (targetRect.width() - drawWidth) / 2f
    RectF(left, targetRect.top, left + drawWidth, targetRect.bottom)
  }
}

/**
 * 从组合边框声明（如 1px solid #xxx）里挑出颜色值。
 */
private fun cssBorderColor(value: String?): String {
  // Only tokens starting with # or rgb are picked, so named colours give an empty result and the
  // caller's default applies. For example, 1px solid rgba(0, 0, 0, 0.1) yields rgba(0,0,0,0.1).
  if (value.isNullOrBlank()) return ""
  // Spaces around the commas of an rgb()/rgba() colour are dropped so it stays one token.
  return value.trim().replace(Regex("\\s*,\\s*"), ",")
    .split(Regex("\\s+"))
    .firstOrNull { token -> token.startsWith("#") || token.startsWith("rgb") }
    .orEmpty()
}

/**
 * 解析 CSS 颜色字符串，当前覆盖十六进制和 rgb()/rgba()。
 */
private fun cssColor(value: String?, defaultColor: Int): Int {
  val target = value?.trim().orEmpty()
  // transparent returns the default, so passing Color.TRANSPARENT as the default makes transparent
  // and unset values behave the same.
  if (target.isBlank() || target == "transparent") return defaultColor
  return runCatching {
    when {
      // CSS writes eight hex digits with alpha last, while parseColor reads alpha first.
      target.startsWith("#") && target.length == 9 -> Color.parseColor("#" + target.substring(7) + target.substring(1, 7))
      // parseColor rejects CSS short hex, whose digits each stand twice: #f00 is #ff0000.
      target.startsWith("#") && target.length == 4 -> Color.parseColor("#" + target.drop(1).map { "$it$it" }.joinToString(""))
      // Other hex lengths are passed to parseColor as written; lengths it rejects throw and end at
      // defaultColor.
      target.startsWith("#") -> Color.parseColor(target)
      // rgba is checked before rgb because both share the rgb prefix.
      target.startsWith("rgba") -> parseRgbaColor(target)
      target.startsWith("rgb") -> parseRgbColor(target)
      else -> defaultColor
    }
  }.getOrDefault(defaultColor)
}

/**
 * 解析 rgb(r, g, b)。
 */
private fun parseRgbColor(text: String): Int {
  // The text between the first ( and the next ) is split on commas. Fractional channels are
  // truncated, out-of-range channels are clamped, and unparsable channels become 0; for example,
  // rgb(300, 12.7, x) gives 255, 12, 0.
  val parts = text.substringAfter("(").substringBefore(")").split(",").map { it.trim() }
  // Fewer than three parts returns opaque black rather than the caller's default.
  if (parts.size < 3) return Color.BLACK
  val red = parts[0].toFloatOrNull()?.toInt()?.coerceIn(0, 255) ?: 0
  val green = parts[1].toFloatOrNull()?.toInt()?.coerceIn(0, 255) ?: 0
  val blue = parts[2].toFloatOrNull()?.toInt()?.coerceIn(0, 255) ?: 0
  return Color.rgb(red, green, blue)
}

/**
 * 解析 rgba(r, g, b, a)。
 */
private fun parseRgbaColor(text: String): Int {
  val parts = text.substringAfter("(").substringBefore(")").split(",").map { it.trim() }
  // Without a fourth part, the value is parsed as rgb, so rgba(1,2,3) comes out opaque.
  if (parts.size < 4) return parseRgbColor(text)
  // Alpha is a 0–1 fraction scaled to 0–255 and truncated, so 0.5 gives 127, and a missing or
  // unparsable alpha means fully opaque.
  val alpha = ((parts[3].toFloatOrNull() ?: 1f).coerceIn(0f, 1f) * 255f).toInt()
  val red = parts[0].toFloatOrNull()?.toInt()?.coerceIn(0, 255) ?: 0
  val green = parts[1].toFloatOrNull()?.toInt()?.coerceIn(0, 255) ?: 0
  val blue = parts[2].toFloatOrNull()?.toInt()?.coerceIn(0, 255) ?: 0
  return Color.argb(alpha, red, green, blue)
}
