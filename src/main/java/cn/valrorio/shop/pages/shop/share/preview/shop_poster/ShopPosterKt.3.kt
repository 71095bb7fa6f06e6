package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val logger = Logger("ShopPosterPreview")

// Completes with the event's "success" flag, or with null if no event arrives within timeoutMs.
internal fun CoroutineScope.awaitBooleanResult(eventId: String, timeoutMs: Long): CompletableDeferred<Boolean?> {
  val deferred = CompletableDeferred<Boolean?>()
  lateinit var subscriptionId: String
  subscriptionId = EventUtil.on(eventId) { payload ->
    if (deferred.isCompleted) return@on
    val success = payload.asJsonObject()?.optValue("success").asBoolean()
    EventUtil.off(eventId, subscriptionId)
    deferred.complete(success)
  }

  launch {
    delay(timeoutMs)
    if (!deferred.isCompleted) {
      EventUtil.off(eventId, subscriptionId)
      deferred.complete(null)
    }
  }

  // Also unsubscribes when the deferred is cancelled, a path that neither the event handler nor
  // the timer covers.
  deferred.invokeOnCompletion {
    EventUtil.off(eventId, subscriptionId)
  }
  return deferred
}

/**
 * Steps through (theme, template) pairs and wraps at both ends. The counts act as inclusive last
 * indices: with themeCount 2 and templateCount 3, (0,3) moves to (1,0) and (2,3) wraps to (0,0).
 */
private fun nextIndex(
  direction: Int,
  themeIndex: Int,
  templateIndex: Int,
  themeCount: Int,
  templateCount: Int
): Pair<Int, Int> {
  return if (direction < 0) {
    when {
      templateIndex > 0 -> themeIndex to (templateIndex - 1)
      // Going back a theme lands on its first template, not its last.
      themeIndex > 0 -> (themeIndex - 1) to 0
      else -> themeCount.coerceAtLeast(0) to 0
    }
  } else {
    when {
      templateIndex < templateCount -> themeIndex to (templateIndex + 1)
      themeIndex < themeCount -> (themeIndex + 1) to 0
      else -> 0 to 0
    }
  }
}

private fun ShopPosterPreviewPayload.previewHeight(width: Dp): Dp {
  val safeWidth = width.value
  // A 750x1334 design at 300dp wide gives about 533.6dp. An unknown size falls back to a height of
  // twice the width.
  val ratio = if (designWidth > 0 && designHeight > 0) {
    designHeight.toFloat() / designWidth.toFloat()
  } else {
    2f
  }
  return Dp(safeWidth * ratio)
}

private fun JSONObject.toRenderPosterCssData(
  designWidth: Int,
  designHeight: Int
): PosterCssData {
  return buildTemplateCssData(
    BuildTemplateCssPayload(
      toString(),
      designWidth,
      designHeight
    )
  )
}

/**
 * Suspends until one of the callbacks runs. There is no timeout.
 */
private suspend fun saveImageToAlbumAwait(filePath: String): Boolean {
  val deferred = CompletableDeferred<Boolean>()
  Uni.saveImageToPhotosAlbum(
    filePath,
    { deferred.complete(true) },
    { deferred.complete(false) }
  )
  return deferred.await()
}

/**
 * Returns an empty path when decoding or writing fails.
 */
private fun exportImagePreviewToFile(context: Context, imageUrl: String): String {
  return try {
    val bitmap = decodeBitmap(imageUrl) ?: return ""
    val cacheDir = File(context.cacheDir, "shop_poster_preview")
    if (!cacheDir.exists()) {
      cacheDir.mkdirs()
    }
    // The timestamp keeps each export from overwriting the previous one.
    val output = File(cacheDir, "shop_poster_preview_${System.currentTimeMillis()}.jpg")
    FileOutputStream(output).use { stream ->
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
    }
    bitmap.recycle()
    output.absolutePath
  } catch (error: Exception) {
    logger.error("[ShopPosterPreview] export preview image failed", error.message ?: "")
    ""
  }
}

private fun renderPosterTemplateToFile(
  context: Context,
  cssData: JSONObject,
  designWidth: Int,
  designHeight: Int
): String {
  return try {
    val rootStyle = cssData.optValue("css").asJsonObject() ?: JSONObject()
    // Root lengths resolve against the design size. A missing or non-positive value falls back to
    // the design size, which is at least 1px.
    val widthPx = parseLength(rootStyle.optValue("width"), designWidth.toFloat())
      .takeIf { it > 0f } ?: designWidth.toFloat().coerceAtLeast(1f)
    val heightPx = parseLength(rootStyle.optValue("height"), designHeight.toFloat())
      .takeIf { it > 0f } ?: designHeight.toFloat().coerceAtLeast(1f)
    // Capping at 4096 bounds the ARGB_8888 bitmap at 64 MiB.
    val bitmapWidth = widthPx.roundToInt().coerceIn(1, 4096)
    val bitmapHeight = heightPx.roundToInt().coerceIn(1, 4096)
    val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val bounds = RectF(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat())
    // The background is drawn first so the children paint over it.
    drawNodeBackground(canvas, bounds, rootStyle)

    val rootChildren = cssData.optValue("views").asJsonArray() ?: JSONArray()
    buildPosterLayoutChildren(
      children = rootChildren,
      parentStyle = rootStyle,
      parentWidth = bitmapWidth.toFloat(),
      parentHeight = bitmapHeight.toFloat()
    ).forEach { layout ->
      renderPosterLayoutNode(canvas, layout)
    }

    val cacheDir = File(context.cacheDir, "shop_poster_preview")
    if (!cacheDir.exists()) {
      cacheDir.mkdirs()
    }
    val output = File(cacheDir, "shop_poster_preview_${System.currentTimeMillis()}.jpg")
    FileOutputStream(output).use { stream ->
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
    }
    bitmap.recycle()
    output.absolutePath
  } catch (error: Exception) {
    logger.error("[ShopPosterPreview] render template failed", error.message ?: "")
    ""
  }
}

/**
 * Lays out the children as a simple flow inside the parent's padding box. Positions are relative
 * to the parent.
 */
private fun buildPosterLayoutChildren(
  children: JSONArray,
  parentStyle: JSONObject,
  parentWidth: Float,
  parentHeight: Float
): List<PosterLayoutNode> {
  val nodes = mutableListOf<PosterLayoutNode>()
  val paddingLeft = parseLength(parentStyle.optValue("paddingLeft"), parentWidth)
  val paddingRight = parseLength(parentStyle.optValue("paddingRight"), parentWidth)
  val paddingTop = parseLength(parentStyle.optValue("paddingTop"), parentHeight)
  val paddingBottom = parseLength(parentStyle.optValue("paddingBottom"), parentHeight)
  // Margins and percentages of the children resolve against this content box.
  val contentWidth = max(0f, parentWidth - paddingLeft - paddingRight)
  val contentHeight = max(0f, parentHeight - paddingTop - paddingBottom)

  var currentX = 0f
  var currentY = 0f
  var lineHeight = 0f
  var inlineLineWidth = 0f
  var inlineLineStart = -1
  val textAlign = parentStyle.optValue("textAlign").asString().lowercase()

  // Shifts the pending inline row horizontally according to the parent's text alignment.
  fun finalizeInlineLine() {
    if (inlineLineStart < 0) return
    val offset = when (textAlign) {
      "center" -> (contentWidth - inlineLineWidth) / 2f
      "right", "end" -> contentWidth - inlineLineWidth
      else -> 0f
    }
    // A row wider than the content gives a negative offset, which is not applied.
    if (offset > 0f) {
      for (index in inlineLineStart until nodes.size) {
        val current = nodes[index]
        // Absolutely positioned nodes keep their own x.
        if (hasAbsolutePosition(current.style)) continue
        nodes[index] = current.copy(x = current.x + offset)
      }
    }
    inlineLineStart = -1
    inlineLineWidth = 0f
  }

  for (index in 0 until children.length()) {
    val node = children.opt(index).asJsonObject() ?: continue
    val style = node.optValue("css").asJsonObject() ?: JSONObject()
    if (style.optValue("display").asString().lowercase() == "none") continue

    val marginLeft = parseLength(style.optValue("marginLeft"), contentWidth)
    val marginRight = parseLength(style.optValue("marginRight"), contentWidth)
    val marginTop = parseLength(style.optValue("marginTop"), contentHeight)
    val marginBottom = parseLength(style.optValue("marginBottom"), contentHeight)

    var nodeWidth = resolveNodeWidth(style, contentWidth)
    if (nodeWidth <= 0f) {
      // A width-less inline text node is sized by its text. Every other width-less node takes the
      // full content width.
      if (isInlineBlock(node, style, contentWidth) && node.optValue("type").asString() == "text") {
        nodeWidth = estimateInlineTextWidth(node, style, contentWidth, contentHeight)
      }
      if (nodeWidth <= 0f) {
        nodeWidth = contentWidth
      }
    }

    var nodeHeight = resolveNodeHeight(style, contentHeight)
    // An image without a height is square. Any other node defaults to 40px.
    if (nodeHeight <= 0f && node.optValue("type").asString() == "image") {
      nodeHeight = nodeWidth
    }
    if (nodeHeight <= 0f) {
      nodeHeight = 40f
    }

    var x: Float
    var y: Float
    when {
      hasAbsolutePosition(style) -> {
        x = paddingLeft + resolveNodeX(style, contentWidth) + marginLeft
        y = paddingTop + resolveNodeY(style, contentHeight) + marginTop
        // When right or bottom is set, it overrides the left or top placement.
        if (style.has("right")) {
          x = paddingLeft + contentWidth - parseLength(style.optValue("right"), contentWidth) - nodeWidth - marginRight
        }
        if (style.has("bottom")) {
          y = paddingTop + contentHeight - parseLength(style.optValue("bottom"), contentHeight) - nodeHeight - marginBottom
        }
      }

      isInlineBlock(node, style, contentWidth) -> {
        val occupiedWidth = marginLeft + nodeWidth + marginRight
        // A row only wraps if it already holds something, so an over-wide first item still gets
        // placed.
        if (currentX > 0f && currentX + occupiedWidth > contentWidth) {
          finalizeInlineLine()
          currentY += lineHeight
          currentX = 0f
          lineHeight = 0f
        }
        if (inlineLineStart < 0) {
          // This is the index the node is about to take in nodes.
          inlineLineStart = nodes.size
        }
        x = paddingLeft + currentX + marginLeft
        y = paddingTop + currentY + marginTop
        currentX += occupiedWidth
        inlineLineWidth = currentX
        lineHeight = max(lineHeight, marginTop + nodeHeight + marginBottom)
      }

      else -> {
        // A block element closes any open inline row before it starts.
        if (currentX > 0f) {
          finalizeInlineLine()
          currentY += lineHeight
          currentX = 0f
          lineHeight = 0f
        }
        x = paddingLeft + marginLeft
        y = paddingTop + currentY + marginTop
        currentY += marginTop + nodeHeight + marginBottom
      }
    }

    val nodeViews = node.optValue("views").asJsonArray() ?: JSONArray()
    nodes.add(
      PosterLayoutNode(
        node,
        style,
        x,
        y,
        nodeWidth,
        nodeHeight,
        buildPosterLayoutChildren(nodeViews, style, nodeWidth, nodeHeight)
      )
    )
  }
  // Aligns the trailing inline row, which no block element closed.
  finalizeInlineLine()
  return nodes
}
