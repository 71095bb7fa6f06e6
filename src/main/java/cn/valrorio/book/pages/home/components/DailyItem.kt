/*
 * Renders one list row for a DailyItemData: a bold name and signed amount, a date and bookkeeper
 * line, optional remark and overview lines, centered stamp images on top, and a bottom divider.
 * Drawable bitmaps are decoded at roughly their display size and shared through a process-wide LRU
 * cache keyed by resource, density and ui mode. preloadDailyItemResources can fill that cache on a
 * background dispatcher, so composition mostly hits stored bitmaps instead of decoding. Text is
 * painted straight onto the canvas by a custom Layout with a TextPaint. Small pure helpers derive
 * the strings, colors and stamp list from the item's fields.
 */
package cn.valrorio.book.pages.home.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.FormatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.ceil

// Sized by approximate decoded byte count (ARGB_8888, 4 bytes per pixel).
private val dailyResourceBitmapCache = object : LruCache<String, ImageBitmap>(8 * 1024 * 1024) {
  // Charges each entry its pixel count times 4 against the 8 MiB budget, so a 156x156 bitmap costs
  // 97,344 bytes. Long arithmetic and the clamp keep huge bitmaps from overflowing Int.
  override fun sizeOf(key: String, value: ImageBitmap): Int {
    return (value.width.toLong() * value.height * 4L)
      .coerceAtMost(Int.MAX_VALUE.toLong())
      .toInt()
  }
}

/**
 * Only these ids are warmed by preloading; other ids still load on first use from
 * rememberDailyResourcePainter.
 */
private val dailyItemResourceIds = intArrayOf(
  R.drawable.closed_acct,
  R.drawable.pic,
  R.drawable.toggle_red,
  R.drawable.toggle_gray,
  R.drawable.approval,
  R.drawable.approval2,
  R.drawable.refuse_seal,
  R.drawable.baoxiao_seal,
  R.drawable.refund_sale,
  R.drawable.refund_cost,
  R.drawable.refund,
  R.drawable.book_down,
  R.drawable.search,
  R.drawable.arrow5,
  R.drawable.delete_old,
  R.drawable.close,
  R.drawable.statistics_daily,
)

/**
 * Uses the application context so the work keeps no Activity alive, and cache keys come from that
 * context's configuration. runCatching lets a resource that fails to decode be skipped without
 * stopping the rest.
 */
suspend fun preloadDailyItemResources(context: Context) {
  val appContext = context.applicationContext
  withContext(Dispatchers.Default) {
    dailyItemResourceIds.forEach { resId ->
      runCatching { loadDailyResourceBitmap(appContext, resId) }
    }
  }
}

// Keyed by density and ui mode so configuration changes pick the right resource variant.
private fun dailyResourceCacheKey(context: Context, resId: Int): String {
  val configuration = context.resources.configuration
  // Produces keys of the form resId:densityDpi:uiMode, so the same drawable gets separate entries
  // per density and ui mode.
  return "$resId:${configuration.densityDpi}:${configuration.uiMode}"
}

/**
 * Checks the cache under the lock but decodes outside it, so two threads may decode the same key
 * at once; the second locked check below makes every caller return the first bitmap stored.
 */
private fun loadDailyResourceBitmap(context: Context, resId: Int): ImageBitmap {
  val key = dailyResourceCacheKey(context, resId)
  synchronized(dailyResourceBitmapCache) {
    dailyResourceBitmapCache[key]?.let { return it }
  }

  val resources = context.resources
  // Maps each drawable to the dp size it is decoded for. Ids not listed, such as the approval and
  // refund stamps, fall to 52dp, the size DailyTipsLayer draws them at.
  val sourceSizeDp = when (resId) {
    R.drawable.closed_acct -> 15f
    R.drawable.pic,
    R.drawable.toggle_red,
    R.drawable.toggle_gray -> 20f
    R.drawable.book_down -> 10f
    R.drawable.search -> 14f
    R.drawable.arrow5 -> 12f
    R.drawable.delete_old,
    R.drawable.close -> 14f
    R.drawable.statistics_daily -> 360f
    else -> 52f
  }
  // Converts to pixels, e.g. 52dp at density 3.0 gives 156px. The floor of 1 matters: with a
  // target of 0 the halving loop below would never stop.
  val targetSize = (sourceSizeDp * resources.displayMetrics.density)
    .toInt()
    .coerceAtLeast(1)
  val bounds = BitmapFactory.Options().apply {
    inJustDecodeBounds = true
  }
  // A bounds-only decode fills outWidth and outHeight without allocating pixels.
  BitmapFactory.decodeResource(resources, resId, bounds)

  // Largest power-of-two subsample that keeps both sides at or above the target size.
  var sampleSize = 1
  // Worked case: a 1000x800 source with target 156 doubles to 2 (500 and 400 pass), then 4 (250
  // and 200 pass), then stops because 125 < 156. The result is sampleSize 4 and a bitmap of about
  // 250x200.
  while (bounds.outWidth / (sampleSize * 2) >= targetSize &&
    bounds.outHeight / (sampleSize * 2) >= targetSize
  ) {
    sampleSize *= 2
  }

  val decoded = BitmapFactory.Options().apply {
    inSampleSize = sampleSize
    inPreferredConfig = Bitmap.Config.ARGB_8888
  }
  // A null decode throws IllegalArgumentException. Preloading swallows it, but a composable caller
  // sees it thrown.
  val bitmap = requireNotNull(BitmapFactory.decodeResource(resources, resId, decoded)) {
    "Unable to decode daily resource $resId"
  }.asImageBitmap()
  // Re-checks under the lock so a bitmap stored by a concurrent decode wins over this one.
  synchronized(dailyResourceBitmapCache) {
    dailyResourceBitmapCache[key]?.let { return it }
    dailyResourceBitmapCache.put(key, bitmap)
  }
  return bitmap
}

@Composable
fun rememberDailyResourcePainter(resId: Int): Painter {
  // The bitmap reloads only when the key changes, such as on a density or ui mode change. The load
  // runs synchronously during composition, which is cheap only when the cache already holds the
  // entry.
  val context = LocalContext.current
  val key = dailyResourceCacheKey(context, resId)
  val bitmap = remember(key) { loadDailyResourceBitmap(context, resId) }
  return remember(bitmap) { BitmapPainter(bitmap) }
}

@Composable
fun DailyResourceImage(
  resId: Int,
  modifier: Modifier = Modifier,
  contentScale: ContentScale = ContentScale.Fit,
  colorFilter: ColorFilter? = null,
) {
  // A null contentDescription makes the image decorative, so accessibility services skip it.
  Image(
    painter = rememberDailyResourcePainter(resId),
    contentDescription = null,
    modifier = modifier,
    contentScale = contentScale,
    colorFilter = colorFilter,
  )
}

/**
 * Draws one line of text without Compose's text layout. Width is the full text width clamped to
 * the incoming constraints. Height is 1.1 times the scaled font size. Text that no longer fits is
 * cut with a trailing ellipsis when drawn.
 */
@Composable
fun DailyFastText(
  text: String,
  fontSize: Float,
  color: Color,
  modifier: Modifier = Modifier,
  bold: Boolean = false,
  textAlign: TextAlign = TextAlign.Start,
) {
  val density = LocalDensity.current
  val displayFontSize = getDisplayService().getFontSize(fontSize)
  val fontSizePx = with(density) { displayFontSize.sp.toPx() }
  val lineHeightPx = with(density) { (displayFontSize * 1.1f).sp.toPx() }
  // The paint is rebuilt only when size, color or boldness changes. Alignment is applied at draw
  // time, so it is not part of this key.
  val paint = remember(fontSizePx, color, bold) {
    TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
      textSize = fontSizePx
      this.color = color.toArgb()
      typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
  }
  // Text is ellipsized to the laid-out width at draw time. The measured width can be clamped below
  // the full text width by constraints, so drawing the raw text could overflow.
  // Drawn on the canvas, the text carries its words as a Text would, for screen readers.
  val drawModifier = modifier.semantics { this.text = AnnotatedString(text) }.drawWithCache {
    // The cached block recomputes when the laid-out size changes, so the ellipsis always matches
    // the final width and not the measured text width.
    val targetWidth = size.width.coerceAtLeast(0f)
    val ellipsizedText = TextUtils
      .ellipsize(text, paint, targetWidth, TextUtils.TruncateAt.END)
      .toString()
    val textWidth = paint.measureText(ellipsizedText)
    // With a width of 100 and text of 60, Center draws at x=20 and End or Right at x=40. Text at
    // least as wide as the box starts at 0.
    val drawX = when (textAlign) {
      TextAlign.Center -> ((targetWidth - textWidth) / 2f).coerceAtLeast(0f)
      TextAlign.End, TextAlign.Right -> (targetWidth - textWidth).coerceAtLeast(0f)
      else -> 0f
    }
    val fontMetrics = paint.fontMetrics
    // Picks a baseline that centers the glyph box. For height 40, ascent -28 and descent 7: (40 +
    // 28 - 7) / 2 = 30.5.
    val drawY = (size.height - fontMetrics.ascent - fontMetrics.descent) / 2f
    onDrawBehind {
      drawContext.canvas.nativeCanvas.drawText(ellipsizedText, drawX, drawY, paint)
    }
  }
  Layout(
    content = {},
    modifier = drawModifier,
    measurePolicy = remember(text, paint, lineHeightPx) {
      // Measures the unellipsized text and rounds up to whole pixels. A weighted or narrow parent
      // can clamp this below the text width, and the draw step then ellipsizes.
      MeasurePolicy { _, constraints ->
        val width = ceil(paint.measureText(text))
          .toInt()
          .coerceAtLeast(0)
          .coerceIn(constraints.minWidth, constraints.maxWidth)
        val height = lineHeightPx.toInt()
          .coerceAtLeast(1)
          .coerceIn(constraints.minHeight, constraints.maxHeight)
        // The layout has no children, so nothing is placed; all output comes from the draw
        // modifier.
        layout(width, height) {}
      }
    },
  )
}

@Composable
fun DailyItem(
  item: DailyItemData = DailyItemData(),
  qFormatStatus: Boolean? = null,
  selected: Boolean = false,
  showDate: Boolean = false,
  pressed: Boolean = false,
  modifier: Modifier = Modifier,
  onItemClick: ((DailyItemData) -> Unit)? = null,
) {
  // The same interaction source feeds clickable and the pressed state, so a touch switches the
  // background color. indication = null removes the ripple, which leaves the color as the only
  // press feedback. The pressed parameter lets a caller force that look.
  val interactionSource = remember { MutableInteractionSource() }
  val isPressed by interactionSource.collectIsPressedAsState()
  val backgroundColor = if (pressed || isPressed) {
    colorResource(R.color.color_pressed)
  } else {
    colorResource(R.color.color_FFFFFF)
  }

  // The Box stacks the text column, then the stamp layer centered over it, then a 0.5dp divider
  // pinned to the bottom edge.
  Box(
    modifier = modifier
      .fillMaxWidth()
      .background(backgroundColor)
      .clickable(
        interactionSource = interactionSource,
        indication = null,
      ) { onItemClick?.invoke(item) },
    contentAlignment = Alignment.Center,
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 10.dp, bottom = 10.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      DailyMainRow(item, qFormatStatus, selected)
      DailySubRow(item, selected, showDate)
      // The remark and overview lines are added only when their strings are not blank, so the
      // row's height grows with its content.
      if (item.remarks.isNotBlank()) {
        DailyTextLine(item.remarks, selected)
      }
      if (item.overview.isNotBlank()) {
        DailyTextLine(item.overview, selected)
      }
    }
    DailyTipsLayer(item)
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .align(Alignment.BottomCenter)
        .background(colorResource(R.color.color_F0F0F0))
        .height(0.5.dp),
    )
  }
}

@Composable
private fun DailyMainRow(
  data: DailyItemData,
  qFormatStatus: Boolean?,
  selected: Boolean,
) {
  // For moneyStr "1,234.50元", the text parses to 1234.5, is formatted by FormatUtil, then gets the
  // optional "-" prefix and a trailing 元.
  val moneyText = remember(data, qFormatStatus) {
    dailySymbol(data) + formatDailyMoney(data.moneyStr, qFormatStatus) + "元"
  }

  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // When selected, the start padding drops from 15dp to 10dp, the same as in the other rows, so
    // all lines stay aligned.
    Row(
      modifier = Modifier
        .weight(1f)
        .padding(start = if (selected) 10.dp else 15.dp, end = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (data.closed) {
        DailyResourceImage(
          resId = R.drawable.closed_acct,
          modifier = Modifier
            .padding(end = 5.dp)
            .size(15.dp),
        )
      }
      // weight with fill = false lets a long name shrink and ellipsize while the picture icon
      // keeps its room; a short name takes only its own width.
      DailyFastText(
        text = data.itemName,
        fontSize = 15f,
        color = dailyNameColor(data),
        modifier = Modifier.weight(1f, fill = false),
        bold = true,
      )
      if (data.imgList.isNotEmpty()) {
        DailyResourceImage(
          resId = R.drawable.pic,
          modifier = Modifier
            .padding(start = 10.dp)
            .size(width = 20.dp, height = 17.5.dp),
        )
      }
    }
    DailyFastText(
      text = moneyText,
      fontSize = 15f,
      color = dailyMoneyColor(data),
      modifier = Modifier.padding(end = if (selected) 10.dp else 15.dp),
      bold = true,
    )
  }
}

/**
 * Strips whitespace, a trailing 元 and thousands commas before parsing. Text that does not parse is
 * returned trimmed, and a blank string becomes "0".
 */
private fun formatDailyMoney(raw: String, qFormatStatus: Boolean?): String {
  val amount = raw.trim()
    .removeSuffix("元")
    .replace(",", "")
    .toDoubleOrNull()
  if (amount != null) {
    return FormatUtil.formatStatAmount(amount, 2, qFormatStatus)
  }
  return raw.trim().ifBlank { "0" }
}

@Composable
private fun DailySubRow(
  data: DailyItemData,
  selected: Boolean,
  showDate: Boolean,
) {
  // With showDate set, the line shows the creation time cut to minutes after the label 创建日期;
  // otherwise it shows the item's date.
  val leftText = remember(data, showDate) {
    if (showDate) {
      "创建日期 ${dailyBookDate(data)}"
    } else {
      dailyDate(data)
    }
  }

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 5.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Row(
      modifier = Modifier
        .weight(1f)
        .padding(start = if (selected) 10.dp else 15.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      DailyFastText(
        text = leftText,
        fontSize = 12f,
        color = colorResource(R.color.color_8B8B8B),
        modifier = Modifier.weight(1f, fill = false),
      )
      DailyFastText(
        text = data.bookkeeper,
        fontSize = 12f,
        color = colorResource(R.color.color_8B8B8B),
        modifier = Modifier.padding(start = 5.dp),
      )
    }
    // The toggle appears only in selected mode: toggle_red when data.click is true, toggle_gray
    // otherwise.
    if (selected) {
      DailyResourceImage(
        resId = if (data.click) R.drawable.toggle_red else R.drawable.toggle_gray,
        modifier = Modifier
          .padding(end = 10.dp)
          .size(20.dp),
      )
    }
  }
}

@Composable
private fun DailyTextLine(text: String, selected: Boolean) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(
        start = if (selected) 10.dp else 15.dp,
        top = 3.dp,
        end = if (selected) 10.dp else 15.dp,
      ),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    DailyFastText(
      text = text,
      fontSize = 12f,
      color = colorResource(R.color.color_8B8B8B),
      modifier = Modifier.weight(1f),
    )
  }
}

@Composable
private fun DailyTipsLayer(data: DailyItemData) {
  // Recomputed only when data changes by equality. An empty list draws nothing, so the stamp row
  // takes no space.
  val tips = remember(data) { dailyTips(data) }
  if (tips.isEmpty()) {
    return
  }

  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Center,
  ) {
    tips.forEach { tipResId ->
      DailyResourceImage(
        resId = tipResId,
        modifier = Modifier
          .padding(horizontal = 2.5.dp)
          .size(52.dp),
      )
    }
  }
}

private fun dailySymbol(item: DailyItemData): String {
  // The minus sign is added only when saleStatus is "支出" and refund is neither 1 nor 2. Any other
  // refund value, 0 included, keeps the sign.
  return if (item.saleStatus == "支出" && item.refund != 2 && item.refund != 1) {
    "-"
  } else {
    ""
  }
}

/**
 * A blank date yields an empty string; every other path returns the stored string unchanged.
 */
private fun dailyDate(item: DailyItemData): String {
  val date = item.date
  if (date.isBlank()) return ""
  val dateSlice = date.split("-")
  if (dateSlice.size < 3) return date
  val year = dateSlice[0].toIntOrNull() ?: return date
  val month = dateSlice[1].toIntOrNull() ?: return date
  val day = dateSlice[2].toIntOrNull() ?: return date
  return date
}

private fun dailyBookDate(item: DailyItemData): String {
  val createTime = item.createTime
  if (createTime.isBlank()) return ""
  // Splits on the first space, then the time on colons, so "<day> 13:45:10" becomes "<day> 13:45".
  // Input without a time part or a colon is returned as stored.
  val dateTime = createTime.split(" ")
  if (dateTime.size < 2) return createTime
  val timeSlice = dateTime[1].split(":")
  if (timeSlice.size < 2) return createTime
  return "${dateTime[0]} ${timeSlice[0]}:${timeSlice[1]}"
}

/**
 * Adds at most one approval stamp first, then at most one refund stamp, since refund holds a
 * single value. That gives at most two images, drawn left to right in this order.
 */
private fun dailyTips(item: DailyItemData): List<Int> {
  val tips = mutableListOf<Int>()
  when (item.approval.status) {
    "已同意" -> tips.add(R.drawable.baoxiao_seal)
    "已拒绝" -> tips.add(R.drawable.refuse_seal)
    "待审批" -> tips.add(
      if (item.approval.recheck) R.drawable.approval2 else R.drawable.approval,
    )
  }
  if (item.refund == 2) {
    tips.add(
      if (item.saleStatus == "支出") R.drawable.refund_sale else R.drawable.refund_cost,
    )
  }
  if (item.refund == 1) {
    tips.add(R.drawable.refund)
  }
  return tips
}

/**
 * Any nonzero refund turns the amount gray, whatever the saleStatus. Otherwise "支出" and every
 * other status each get their own fixed color.
 */
@Composable
private fun dailyMoneyColor(data: DailyItemData): Color {
  return when {
    data.refund != 0 -> colorResource(R.color.color_606060)
    data.saleStatus == "支出" -> Color(0xFF279F45)
    else -> Color(0xFFC40000)
  }
}

/**
 * Follows the same rules as dailyMoneyColor, so the name and the amount always share a color.
 */
@Composable
private fun dailyNameColor(data: DailyItemData): Color {
  return when {
    data.refund != 0 -> colorResource(R.color.color_606060)
    data.saleStatus == "支出" -> Color(0xFF279F45)
    else -> Color(0xFFC40000)
  }
}
