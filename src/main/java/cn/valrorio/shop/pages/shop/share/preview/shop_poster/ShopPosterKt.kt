/*
 * Builds the footer of the shop poster share preview and carries out its actions: switching to a
 * neighbouring template, deleting, saving to the album and sharing. Saving and sharing both go
 * through exportCurrentImage. It either decodes the plain preview image, or lays out the
 * template's CSS-like JSON tree with buildPosterLayoutChildren and paints it with
 * renderPosterLayoutNode; either way it writes a JPEG into the cache directory. Each action entry
 * point returns early while the processing flag it is given is set, and sets that flag for the
 * length of its coroutine. Replies from elsewhere in the app come back as EventUtil events, which
 * awaitBooleanResult wraps in a deferred with a timeout. The trailing converters map JSON, Map and
 * null values to Kotlin values with defaults.
 */
package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import android.content.Context
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import cn.valrorio.shop.pages.shop.share.render.shareTemplateTypeface
import java.util.Locale
import android.graphics.BitmapFactory
import cn.valrorio.core.services.getHttpManager
import org.json.JSONException
import java.net.URL
import androidx.compose.ui.draw.alpha


/**
 * Moves the preview one template back (negative offset) or forward (otherwise), wrapping across
 * themes as nextIndex decides. A payload already in payloadGridState is applied at once. Otherwise
 * a coroutine asks for the target payload through the shop_poster_preview_index event and applies
 * it if one arrives. It shows the failure toast if the result is null. isSwitchingIndex covers
 * only this asynchronous path.
 */
private fun requestSwitch(
    scope: CoroutineScope,
    isSwitchingIndex: MutableState<Boolean>,
    isProcessing: MutableState<Boolean>,
    typeIndexState: MutableIntState,
    selectedIndexState: MutableIntState,
    previewPayloadState: MutableState<ShopPosterPreviewPayload>,
    maxIndexState: MutableIntState,
    payloadGridState: MutableState<List<List<ShopPosterPreviewPayload>>>,
    renderNonceState: MutableIntState,
    offset: Int
) {
    // A tap that arrives while a switch or an export is still running is dropped rather than
    // queued.
    if (isSwitchingIndex.value || isProcessing.value) {
        return
    }
    val payload = previewPayloadState.value
    // payload.typeLength and maxIndexState serve as inclusive upper bounds for the theme and
    // template index (see nextIndex).
    val target = nextIndex(
        direction = offset,
        themeIndex = typeIndexState.intValue,
        templateIndex = selectedIndexState.intValue,
        themeCount = payload.typeLength,
        templateCount = maxIndexState.intValue
    )
    // Use the already loaded payload if present, otherwise ask the preview page for it.
    val cachedPayload = payloadGridState.value.getOrNull(target.first)?.getOrNull(target.second)
    // The cached branch neither touches isSwitchingIndex nor launches anything, so the change
    // shows up in the same frame.
    if (cachedPayload != null) {
        applyNextPayload(
            previewPayloadState,
            typeIndexState,
            selectedIndexState,
            maxIndexState,
            renderNonceState,
            cachedPayload
        )
        return
    }
    scope.launch {
        isSwitchingIndex.value = true
        try {
            val indexPayload = mapOf(
                "typeIndex" to target.first,
                "selectedIndex" to target.second
            )
            // The deferred is obtained before the event is fired, and the wait is bounded at 1800
            // ms.
            val deferredPayload = scope.awaitPreviewIndexResult(1800L)
            EventUtil.fire("shop_poster_preview_index", indexPayload)
            // A null result falls through to the failure toast below; only a non-null payload
            // changes the indices and the render nonce.
            val resolvedPayload = deferredPayload.await()
            if (resolvedPayload != null) {
                applyNextPayload(
                    previewPayloadState,
                    typeIndexState,
                    selectedIndexState,
                    maxIndexState,
                    renderNonceState,
                    resolvedPayload
                )
                return@launch
            }
            Uni.showFailToast("切换失败，请稍后重试")
        } finally {
            // Runs on every exit, including the return@launch above and cancellation, so later
            // switches are not blocked for good.
            isSwitchingIndex.value = false
        }
    }
}

/**
 * Shows a confirm dialog and, only on confirm, launches the suspend overload of the same name,
 * which is chosen by the named arguments. This entry point never sets isProcessing itself; it only
 * refuses to open the dialog while the flag is set.
 */
internal fun deleteCurrentPoster(
    isProcessing: MutableState<Boolean>,
    scope: CoroutineScope,
    onBack: () -> Unit,
    typeIndexState: MutableIntState,
    selectedIndexState: MutableIntState
) {
    if (isProcessing.value) {
        return
    }
    Uni.showModal(
        content = "确定删除此海报吗？",
        cancelText = "取消",
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                scope.launch {
                    deleteCurrentPoster(
                        scope = scope,
                        onBack = onBack,
                        processing = isProcessing,
                        typeIndex = typeIndexState,
                        selectedIndex = selectedIndexState
                    )
                }
            }
        }
    )
}

/**
 * Exports the shown poster to a file and saves it to the photo album, reporting the outcome with a
 * toast. The processing flag and the loading dialog bracket the whole coroutine, and the finally
 * block clears both even when export or saving throws.
 */
internal fun downloadCurrentPoster(
    scope: CoroutineScope,
    isProcessing: MutableState<Boolean>,
    context: Context,
    data: PosterCssData,
    previewPayloadState: MutableState<ShopPosterPreviewPayload>
) {
    if (isProcessing.value) {
        return
    }
    scope.launch {
        isProcessing.value = true
        Uni.showLoading("正在保存...")
        try {
            val imagePath = exportCurrentImage(context, data, previewPayloadState)
            // exportCurrentImage signals failure with a blank path, so the album is only asked to
            // save a real file.
            val success = if (imagePath.isBlank()) {
                false
            } else {
                saveImageToAlbumAwait(imagePath)
            }
            if (success) {
                Uni.showSuccessToast("保存成功")
            } else {
                Uni.showFailToast("保存失败")
            }
        } catch (exception: Exception) {
            // Only the exception message is logged; the failure toast below is the same one a
            // false save result produces.
            logger.error("[ShopPosterPreview] download failed", exception.message.orEmpty())
            Uni.showFailToast("保存失败")
        } finally {
            Uni.hideLoading()
            isProcessing.value = false
        }
    }
}

/**
 * Must equal the action value of the download entry in ShopPosterActionFooter's item list.
 */
private const val ACTION_DOWNLOAD = 3

/**
 * Exports the poster and hands the file path to whatever listens for shop_poster_preview_share,
 * along with the action and the current indices. Download is routed to downloadCurrentPoster
 * before the processing check here, because that function does its own check. A blank qrUrl aborts
 * before anything is exported.
 */
internal fun shareCurrentPoster(
  scope: CoroutineScope,
  processingState: MutableState<Boolean>,
  context: Context,
  renderCssData: PosterCssData,
  payloadState: MutableState<ShopPosterPreviewPayload>,
  typeIndexState: MutableIntState,
  selectedIndexState: MutableIntState,
  action: Int,
) {
  // The download action saves the poster instead of sharing it.
  if (action == ACTION_DOWNLOAD) {
    downloadCurrentPoster(scope, processingState, context, renderCssData, payloadState)
    return
  }
  // Checked after the download branch; the sharing coroutine sets and clears the same flag
  // downloadCurrentPoster uses.
  if (processingState.value) return
  scope.launch {
    processingState.value = true
    // Tracks whether the loading dialog is still up, so the finally block hides it only once and
    // only if it was shown.
    var loadingShown = false
    try {
      // This early return happens before the loading dialog, so loadingShown stays false and
      // finally only clears the flag.
      if (payloadState.value.qrUrl.isBlank()) {
        Uni.showFailToast("分享失败，请稍后重试")
        return@launch
      }
      Uni.showLoading("请稍候...")
      loadingShown = true
      val url = exportCurrentImage(context, renderCssData, payloadState)
      // Hidden as soon as the export returns, so the failure toast or the receiver's own UI is not
      // covered by it.
      Uni.hideLoading()
      loadingShown = false
      if (url.isBlank()) {
        Uni.showFailToast("分享失败")
        return@launch
      }
      // The url is the local file path written by the export, not a remote address.
      EventUtil.fire(
        "shop_poster_preview_share",
        mapOf(
          "action" to action,
          "typeIndex" to typeIndexState.intValue,
          "selectedIndex" to selectedIndexState.intValue,
          "url" to url,
        ),
      )
    } catch (e: Exception) {
      logger.error("[ShopPosterPreview] share failed", e.message ?: "")
      Uni.showFailToast("分享失败")
    } finally {
      if (loadingShown) Uni.hideLoading()
      processingState.value = false
    }
  }
}

/**
 * Height of the optional language/settings row; the divider below adds one more dp.
 */
private val SHOP_POSTER_ACTION_ROW_HEIGHT = 25.dp
private val SHOP_POSTER_ACTION_ROW_DIVIDER_HEIGHT = 1.dp
/**
 * Fraction of the row width given to each of the two tap areas, so each takes a quarter.
 */
private const val SHOP_POSTER_ACTION_ROW_WEIGHT = 0.25f
/**
 * The button strip keeps this fixed height even when actionBarHeight is larger; the extra height
 * stays empty below it.
 */
private val SHOP_POSTER_ACTION_BAR_CONTENT_HEIGHT = 54.dp
/**
 * Width of the spacer placed before every action button and once more after the last one.
 */
private val SHOP_POSTER_ACTION_BAR_PADDING = 7.5.dp

// Footer bar of the share preview: an optional language row with a settings
// entry, and a horizontally scrollable strip of share actions.
@Composable
@Suppress("LongParameterList")
internal fun ShopPosterActionFooter(
    showLangRow: Boolean,
    currentLanguageIsChinese: Boolean,
    actionBarHeight: Dp,
    processing: Boolean,
    modifier: Modifier = Modifier,
    onToggleLang: () -> Unit,
    onShareSetting: () -> Unit,
    onAction: (Int) -> Unit
) {
    // Used both for the column background and as the divider colour, so the divider blends into
    // the gaps.
    val grayBg = colorResource(id = R.color.color_F0F0F0)
    val itemColor = colorResource(id = R.color.color_FFFFFF)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(grayBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // When showLangRow is false, neither the row nor its divider is composed, and the footer
        // is 26 dp shorter.
        if (showLangRow) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(SHOP_POSTER_ACTION_ROW_HEIGHT)
                    .background(itemColor),
                contentAlignment = Alignment.Center
            ) {
                // Centred quarter-width tap area; tapping anywhere in it calls onToggleLang.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(SHOP_POSTER_ACTION_ROW_WEIGHT)
                        .fillMaxHeight()
                        .clickable { onToggleLang() },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // In the non-Chinese state the label uses the literal colour and a bold
                    // weight; the settings label at the right mirrors the same styling.
                    Text(
                        text = if (currentLanguageIsChinese) "中文" else "英文",
                        color = if (currentLanguageIsChinese) colorResource(R.color.color_333333) else Color(
                            0xFFC40000
                        ),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        fontWeight = if (currentLanguageIsChinese) FontWeight.Normal else FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The glyph switches together with currentLanguageIsChinese.
                    Icon(
                        symbol = if (currentLanguageIsChinese) "\uEAB5" else "\uEAB6",
                        iconSize = 12f,
                        iconColor = colorResource(id = R.color.color_8B8B8B),
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }

                // Second quarter-width tap area, pinned to the right end of the Box, that calls
                // onShareSetting.
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxWidth(SHOP_POSTER_ACTION_ROW_WEIGHT)
                        .fillMaxHeight()
                        .clickable { onShareSetting() },
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "设置",
                        color = if (currentLanguageIsChinese) colorResource(R.color.color_333333) else Color(
                            0xFFC40000
                        ),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        fontWeight = if (currentLanguageIsChinese) FontWeight.Normal else FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Icon(
                        symbol = "\uEAC3",
                        iconSize = 12f,
                        iconColor = colorResource(id = R.color.color_8B8B8B),
                        modifier = Modifier.padding(start = 4.dp, end = 10.dp)
                    )
                }
            }

            HorizontalDivider(
                thickness = SHOP_POSTER_ACTION_ROW_DIVIDER_HEIGHT,
                color = grayBg
            )
        }

        // Takes its height from the caller, while the scrolling strip inside is pinned to the top
        // with its own fixed height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(actionBarHeight)
                .background(itemColor),
            contentAlignment = Alignment.TopStart
        ) {
            // horizontalScroll lets the strip grow past the screen width when the items and
            // spacers do not fit.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(SHOP_POSTER_ACTION_BAR_CONTENT_HEIGHT)
                    .align(Alignment.TopStart)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The action values 0–3 are what onAction's handler sees. Keep them stable
                // when adding or reordering entries.
                val actionItems = listOf(
                    ShopPosterActionItem(
                        key = "wechat_friend",
                        icon = R.drawable.wx,
                        text = "微信好友",
                        action = 0
                    ),
                    ShopPosterActionItem(
                        key = "moments",
                        icon = R.drawable.pyq,
                        text = "朋友圈",
                        action = 1
                    ),
                    ShopPosterActionItem(
                        key = "wxwork",
                        icon = R.drawable.wxwork,
                        text = "企业微信",
                        action = 2
                    ),
                    ShopPosterActionItem(
                        key = "download",
                        icon = R.drawable.download_btn,
                        text = "下载海报",
                        action = 3
                    )
                )
                // With four items this emits five spacers in all, counting the trailing one below.
                actionItems.forEach { item ->
                    Spacer(modifier = Modifier.width(SHOP_POSTER_ACTION_BAR_PADDING))
                    // While processing is true, every button here gets enabled = false. onAction
                    // receives the item's action, not its position in the list, so reordering
                    // items does not change which action fires.
                    ShopPosterActionButton(
                        item = item,
                        enabled = !processing,
                        onClick = { onAction(item.action) }
                    )
                }
                Spacer(modifier = Modifier.width(SHOP_POSTER_ACTION_BAR_PADDING))
            }
        }
    }
}

// Completes with the event's "success" flag, or with null if no event arrives within timeoutMs.
internal fun CoroutineScope.awaitBooleanResult(eventId: String, timeoutMs: Long): CompletableDeferred<Boolean?> {
  val deferred = CompletableDeferred<Boolean?>()
  // lateinit lets the handler refer to the subscription id that EventUtil.on returns, so it can
  // unsubscribe itself.
  lateinit var subscriptionId: String
  subscriptionId = EventUtil.on(eventId) { payload ->
    if (deferred.isCompleted) return@on
    // A missing or unparseable success field reads as false, not null. For example,
    // {"success":"yes"} gives true and {} gives false, so null means only that no event came in
    // time.
    val success = payload.asJsonObject()?.optValue("success").asBoolean()
    EventUtil.off(eventId, subscriptionId)
    deferred.complete(success)
  }

  // The timer runs in the receiver scope, so the timeout is tied to that scope's lifetime.
  launch {
    delay(timeoutMs)
    if (!deferred.isCompleted) {
      EventUtil.off(eventId, subscriptionId)
      deferred.complete(null)
    }
  }

  // Unsubscribes on any completion, including cancellation by the awaiting caller, which neither
  // branch above covers.
  deferred.invokeOnCompletion {
    EventUtil.off(eventId, subscriptionId)
  }
  return deferred
}

/**
 * Returns the (theme, template) pair one step in the given direction, with both counts used as the
 * largest valid index. With themeCount 3 and templateCount 2, forward from (1,2) gives (2,0), and
 * forward from (3,2) wraps to (0,0). Backward from (0,0) wraps to (3,0). Backward from (2,0) lands
 * on template 0 of theme 1, not on its last template.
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

/**
 * Scales width by the design aspect ratio. Design 750x1334 at 300 dp gives 300 × 1334/750 ≈ 533.6
 * dp. If either design dimension is not positive, the height is twice the width.
 */
internal fun ShopPosterPreviewPayload.previewHeight(width: Dp): Dp {
  val safeWidth = width.value
  val ratio = if (designWidth > 0 && designHeight > 0) {
    designHeight.toFloat() / designWidth.toFloat()
  } else {
    2f
  }
  return Dp(safeWidth * ratio)
}

/**
 * Passes the object's serialized JSON text, not the object itself, together with the design size
 * to buildTemplateCssData.
 */
internal fun JSONObject.toRenderPosterCssData(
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
 * Turns the callback-based album save into a suspend call. Whichever callback runs first decides
 * the result, since later complete calls on a finished deferred have no effect.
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
 * Decodes the image, which may mean a blocking network fetch, then writes it at JPEG quality 100
 * into the shop_poster_preview cache folder. Returns the absolute path, or "" if decoding yields
 * null or anything throws.
 */
internal fun exportImagePreviewToFile(context: Context, imageUrl: String): String {
  return try {
    val bitmap = decodeBitmap(imageUrl) ?: return ""
    val cacheDir = File(context.cacheDir, "shop_poster_preview")
    if (!cacheDir.exists()) {
      cacheDir.mkdirs()
    }
    // Each export writes a new file whose name carries the current time in milliseconds.
    val output = File(cacheDir, "shop_poster_preview_${System.currentTimeMillis()}.jpg")
    FileOutputStream(output).use { stream ->
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
    }
    // Recycled only after compress has finished writing; the bitmap is not used afterwards.
    bitmap.recycle()
    output.absolutePath
  } catch (error: Exception) {
    logger.error("[ShopPosterPreview] export preview image failed", error.message ?: "")
    ""
  }
}

// The shown poster as a file: the template drawn at its design size, or the preview image when the
// payload has no template. A blank path means the export failed.
internal suspend fun exportCurrentImage(
  context: Context,
  data: PosterCssData,
  previewPayloadState: MutableState<ShopPosterPreviewPayload>
): String = withContext(Dispatchers.IO) {
  // The payload is read once, so a switch that lands mid-export does not mix two posters. Both
  // branches return "" on failure.
  val payload = previewPayloadState.value
  if (payload.hasTemplateData) {
    renderPosterTemplateToFile(context, payload.posterCssData, payload.designWidth, payload.designHeight)
  } else {
    exportImagePreviewToFile(context, payload.imageUrl)
  }
}

/**
 * Paints the template tree onto a bitmap and writes it as JPEG, returning the path or "" on any
 * exception. The root size comes from the root css width and height, with percentages taken of the
 * design size. A missing or non-positive size falls back to the design size, at least 1. For
 * example, "100%" with designWidth 750 gives 750 px, and a missing width with designWidth 0 gives
 * 1. Both sides are then clamped to 1..4096.
 */
private fun renderPosterTemplateToFile(
  context: Context,
  cssData: JSONObject,
  designWidth: Int,
  designHeight: Int
): String {
  return try {
    val rootStyle = cssData.optValue("css").asJsonObject() ?: JSONObject()
    val widthPx = parseLength(rootStyle.optValue("width"), designWidth.toFloat())
      .takeIf { it > 0f } ?: designWidth.toFloat().coerceAtLeast(1f)
    val heightPx = parseLength(rootStyle.optValue("height"), designHeight.toFloat())
      .takeIf { it > 0f } ?: designHeight.toFloat().coerceAtLeast(1f)
    val bitmapWidth = widthPx.roundToInt().coerceIn(1, 4096)
    val bitmapHeight = heightPx.roundToInt().coerceIn(1, 4096)
    val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val bounds = RectF(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat())
    // The root background is painted first, so every child draws over it.
    drawNodeBackground(canvas, bounds, rootStyle)

    val rootChildren = cssData.optValue("views").asJsonArray() ?: JSONArray()
    // Layout for the whole tree is computed before any drawing. Nodes are then painted in list
    // order, so later siblings cover earlier ones.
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
 * Lays out children in a simplified CSS flow and returns them with x and y relative to the
 * parent's top-left corner. The parent's padding is included in those coordinates, and
 * renderPosterLayoutNode adds the parent offsets when drawing. Block nodes stack vertically;
 * inline nodes fill rows and wrap when the next one would overflow. Absolute nodes are placed from
 * left/top/right/bottom and do not move the cursor. Each node's children are laid out recursively
 * against that node's own width and height.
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
  // The content box never goes negative when padding exceeds the parent size.
  val contentWidth = max(0f, parentWidth - paddingLeft - paddingRight)
  val contentHeight = max(0f, parentHeight - paddingTop - paddingBottom)

  // The cursor is (currentX, currentY) inside the content box. lineHeight is the tallest margin
  // box in the open inline row, and inlineLineStart is the index in nodes of that row's first
  // node, or -1 when no row is open.
  var currentX = 0f
  var currentY = 0f
  var lineHeight = 0f
  var inlineLineWidth = 0f
  var inlineLineStart = -1
  val textAlign = parentStyle.optValue("textAlign").asString().lowercase()

  // Shifts the pending inline row horizontally according to the parent's text alignment.
  fun finalizeInlineLine() {
    // Shift example: contentWidth 600, a row 400 wide and textAlign center give offset 100 for
    // each flowed node in the row. A row wider than the content gets a negative offset and is left
    // as placed. Children move with their node because their coordinates are relative to it.
    if (inlineLineStart < 0) return
    val offset = when (textAlign) {
      "center" -> (contentWidth - inlineLineWidth) / 2f
      "right", "end" -> contentWidth - inlineLineWidth
      else -> 0f
    }
    if (offset > 0f) {
      for (index in inlineLineStart until nodes.size) {
        val current = nodes[index]
        if (hasAbsolutePosition(current.style)) continue
        nodes[index] = current.copy(x = current.x + offset)
      }
    }
    inlineLineStart = -1
    inlineLineWidth = 0f
  }

  for (index in 0 until children.length()) {
    // Entries that are not objects are skipped, and display none drops the node entirely, so it
    // takes no space.
    val node = children.opt(index).asJsonObject() ?: continue
    val style = node.optValue("css").asJsonObject() ?: JSONObject()
    if (style.optValue("display").asString().lowercase() == "none") continue

    // Horizontal margins resolve percentages against the content width and vertical margins
    // against the content height.
    val marginLeft = parseLength(style.optValue("marginLeft"), contentWidth)
    val marginRight = parseLength(style.optValue("marginRight"), contentWidth)
    val marginTop = parseLength(style.optValue("marginTop"), contentHeight)
    val marginBottom = parseLength(style.optValue("marginBottom"), contentHeight)

    // Width fallback order: explicit width, then the measured width of inline text, then the full
    // content width.
    var nodeWidth = resolveNodeWidth(style, contentWidth)
    if (nodeWidth <= 0f) {
      if (isInlineBlock(node, style, contentWidth) && node.optValue("type").asString() == "text") {
        // contentHeight is passed as the font-size base, so a percentage fontSize here resolves
        // against the content height.
        nodeWidth = estimateInlineTextWidth(node, style, contentWidth, contentHeight)
      }
      if (nodeWidth <= 0f) {
        nodeWidth = contentWidth
      }
    }

    var nodeHeight = resolveNodeHeight(style, contentHeight)
    // An image with no resolvable height becomes square, and anything else still unsized gets 40
    // px.
    if (nodeHeight <= 0f && node.optValue("type").asString() == "image") {
      nodeHeight = nodeWidth
    }
    if (nodeHeight <= 0f) {
      nodeHeight = 40f
    }

    var x: Float
    var y: Float
    when {
      // Example: paddingLeft 10, contentWidth 600, width 100 and right 20 give x = 10 + 600 − 20 −
      // 100 = 490. right and bottom override left and top when both are present.
      hasAbsolutePosition(style) -> {
        x = paddingLeft + resolveNodeX(style, contentWidth) + marginLeft
        y = paddingTop + resolveNodeY(style, contentHeight) + marginTop
        if (style.has("right")) {
          x = paddingLeft + contentWidth - parseLength(style.optValue("right"), contentWidth) - nodeWidth - marginRight
        }
        if (style.has("bottom")) {
          y = paddingTop + contentHeight - parseLength(style.optValue("bottom"), contentHeight) - nodeHeight - marginBottom
        }
      }

      isInlineBlock(node, style, contentWidth) -> {
        val occupiedWidth = marginLeft + nodeWidth + marginRight
        // Wraps only when the row already holds something, so a single item wider than the content
        // is still placed at the row start.
        if (currentX > 0f && currentX + occupiedWidth > contentWidth) {
          finalizeInlineLine()
          currentY += lineHeight
          currentX = 0f
          lineHeight = 0f
        }
        if (inlineLineStart < 0) {
          inlineLineStart = nodes.size
        }
        x = paddingLeft + currentX + marginLeft
        y = paddingTop + currentY + marginTop
        currentX += occupiedWidth
        // The row width includes horizontal margins, since it equals the cursor position after
        // this node.
        inlineLineWidth = currentX
        // A row's height is its tallest margin box, and the cursor moves down by it when the row
        // closes.
        lineHeight = max(lineHeight, marginTop + nodeHeight + marginBottom)
      }

      else -> {
        // A block first closes any open inline row, then takes a full line of its own. Vertical
        // margins add up; they do not collapse.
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

    // Children are laid out in this node's coordinate space, with its width and height as their
    // parent size.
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
  // Aligns the last open row; without this call, a final inline row would ignore textAlign.
  finalizeInlineLine()
  return nodes
}

/**
 * Paints one node and, for container types, its subtree. Every canvas change is undone through the
 * saved count. An optional alpha layer comes first, then a clip to the rounded rectangle when
 * there is a radius or overflow is hidden. Then come the background, the image, the text or the
 * children, and last the border on top. Nodes of zero or negative size are skipped together with
 * their children.
 */
private fun renderPosterLayoutNode(canvas: Canvas, layout: PosterLayoutNode) {
    val rect = RectF(layout.x, layout.y, layout.x + layout.width, layout.y + layout.height)
    if (rect.width() <= 0f || rect.height() <= 0f) return
    val save = canvas.save()
    // A missing opacity means fully opaque
    val opacity = (layout.style.optValue("opacity")?.let { parseNumeric(it) } ?: 1f).coerceIn(0f, 1f)
    if (opacity < 1f) {
        // Example: opacity 0.5 becomes layer alpha 128, applied to everything drawn until
        // restoreToCount.
        canvas.saveLayerAlpha(rect, (opacity * 255).roundToInt())
    }
    // A percentage radius resolves against the node's width.
    val radius = parseLength(layout.style.optValue("borderRadius"), layout.width)
    // With radius 0 and overflow hidden, the clip is just the node rectangle.
    if (radius > 0f || layout.style.optValue("overflow").asString() == "hidden") {
        val clipPath = Path()
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.clipPath(clipPath)
    }
    drawNodeBackground(canvas, rect, layout.style)
    // Image and text nodes never draw their children. A child's offset is this node's position,
    // which the caller has already made absolute, so offsets add up down the tree.
    when (layout.node.optValue("type").asString()) {
        "image" -> drawPosterImage(canvas, layout.node.optValue("src").asString(), rect, layout.style)
        "text" -> drawPosterText(canvas, layout.node.optValue("text").asString(), rect, layout.style)
        else -> layout.children.forEach { child ->
            renderPosterLayoutNode(canvas, child.withParentOffset(layout.x, layout.y))
        }
    }
    drawNodeBorder(canvas, rect, layout.style)
    canvas.restoreToCount(save)
}

/**
 * Turns parent-relative coordinates into canvas coordinates by adding the parent's origin.
 */
private fun PosterLayoutNode.withParentOffset(parentX: Float, parentY: Float): PosterLayoutNode {
    return copy(x = x + parentX, y = y + parentY)
}

/**
 * Fully transparent colours, including any unset or unparseable background, draw nothing.
 */
private fun drawNodeBackground(canvas: Canvas, rect: RectF, style: JSONObject) {
    val color = resolveNodeColor(style)
    if (AndroidColor.alpha(color) <= 0) return
    val radius = parseLength(style.optValue("borderRadius"), rect.width())
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
    }
    if (radius > 0f) canvas.drawRoundRect(rect, radius, radius, paint) else canvas.drawRect(rect, paint)
}

/**
 * Reads the width from the first token of border and the colour from its last token. For example,
 * "2px solid #ccc" draws a 2 px stroke in #cccccc. The box stroke is inset by half its width so it
 * lies entirely inside the rectangle. The left and bottom lines are centred on the edge, so when a
 * clip is active half of their width falls outside it.
 */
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

/**
 * objectFit fill stretches the whole bitmap over the rectangle. contain draws it whole inside a
 * centred, aspect-preserving rectangle. Any other value, including cover or none, crops the source
 * centrally to the rectangle's aspect ratio. The height is positive here because
 * renderPosterLayoutNode skips empty rectangles. The bitmap is decoded on each call and recycled
 * after drawing.
 */
private fun drawPosterImage(canvas: Canvas, source: String, rect: RectF, style: JSONObject) {
    val bitmap = decodeBitmap(source) ?: return
    val fit = style.optValue("objectFit").asString().lowercase(Locale.ROOT)
    val src = when (fit) {
        "fill" -> Rect(0, 0, bitmap.width, bitmap.height)
        "contain" -> Rect(0, 0, bitmap.width, bitmap.height)
        else -> centerCropRect(bitmap.width, bitmap.height, rect.width() / rect.height())
    }
    val dst = if (fit == "contain") containRect(bitmap.width, bitmap.height, rect) else rect
    canvas.drawBitmap(bitmap, src, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    bitmap.recycle()
}

/**
 * Draws text with StaticLayout inside the padded rectangle. Percentage font sizes resolve against
 * the node height. The default size is 24 px, and the default line height is 1.35 × the font size.
 * Text is cut to lineClamp lines, at least 1, and ellipsized at the end.
 */
private fun drawPosterText(canvas: Canvas, text: String, rect: RectF, style: JSONObject) {
    val paddingLeft = parseLength(style.optValue("paddingLeft"), rect.width())
    val paddingRight = parseLength(style.optValue("paddingRight"), rect.width())
    val paddingTop = parseLength(style.optValue("paddingTop"), rect.height())
    val paddingBottom = parseLength(style.optValue("paddingBottom"), rect.height())
    val width = (rect.width() - paddingLeft - paddingRight).roundToInt().coerceAtLeast(1)
    val fontSize = parseLength(style.optValue("fontSize"), rect.height()).takeIf { it > 0f } ?: 24f
    val lineHeight = parseLength(style.optValue("lineHeight"), rect.height()).takeIf { it > 0f }
        ?: (fontSize * 1.35f)
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = parseColor(style.optValue("color").asString(), AndroidColor.BLACK)
        textSize = fontSize
        typeface = shareTemplateTypeface(isBoldFontWeight(style.optValue("fontWeight")))
    }
    val align = when (style.optValue("textAlign").asString().lowercase(Locale.ROOT)) {
        "center" -> Layout.Alignment.ALIGN_CENTER
        "right", "end" -> Layout.Alignment.ALIGN_OPPOSITE
        else -> Layout.Alignment.ALIGN_NORMAL
    }
    val baseLineHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
    // Only extra space beyond the font's natural line height is added. For example, a line height
    // of 40 against a natural height of 26 adds 14 px between lines, while a smaller line height
    // adds nothing.
    val extraSpacing = maxOf(0f, lineHeight - baseLineHeight)
    val maxLines = parseNumeric(style.optValue("lineClamp")).roundToInt().takeIf { it > 0 } ?: 1
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
        .setAlignment(align)
        .setLineSpacing(extraSpacing, 1f)
        .setIncludePad(false)
        .setMaxLines(maxLines)
        .setEllipsize(TextUtils.TruncateAt.END)
        .build()
    val availableHeight = maxOf(0f, rect.height() - paddingTop - paddingBottom)
    // When the laid-out text is taller than the available height, the offset stays 0 and the text
    // starts at the top.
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

/**
 * Numbers pass through unless NaN or infinite, which become 0. For strings, "%" takes that share
 * of parentValue, and rpx or px units are stripped with no scaling. For example, "50%" of 600
 * gives 300 and "32rpx" gives 32, while "auto" or "1em" give 0. rpx is removed before px; the
 * other order would leave "32r", which does not parse.
 */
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

/**
 * Like parseLength but with no units, so "2" gives 2 while "2px" gives 0.
 */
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

/**
 * Without an explicit height, the height is padding plus line height × lineClamp, or padding plus
 * font size × 1.4 × lineClamp. For example, paddings of 5 and 5, fontSize 20 and lineClamp 2 give
 * 10 + 56 = 66. A lineClamp below 1 counts as 1. It returns 0 when nothing applies, and the caller
 * picks the fallback.
 */
private fun resolveNodeHeight(style: JSONObject, parentHeight: Float): Float {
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

/**
 * left and top are offsets within the parent's content box, with percentages of the content size.
 */
private fun resolveNodeX(style: JSONObject, parentWidth: Float): Float {
    return parseLength(style.optValue("left"), parentWidth)
}

private fun resolveNodeY(style: JSONObject, parentHeight: Float): Float {
    return parseLength(style.optValue("top"), parentHeight)
}

/**
 * The mere presence of any offset key makes a node absolute, whatever its position value. For
 * example, position relative with top 10 is placed absolutely.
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

/**
 * Checks run in order: display inline or inline-block gives true, and block gives false. Next,
 * float left or right gives true for any other display. Any remaining non-blank display gives
 * false. With no display at all, only an image narrower than its container is inline; for example,
 * width 200 in a content width of 600 flows inline, while 600 does not.
 */
private fun isInlineBlock(node: JSONObject, style: JSONObject, contentWidth: Float): Boolean {
    val display = style.optValue("display").asString().lowercase(Locale.ROOT)
    if (display == "inline-block" || display == "inline") return true
    if (display == "block") return false
    val floatValue = style.optValue("float").asString().lowercase(Locale.ROOT)
    if (floatValue == "left" || floatValue == "right") return true
    if (display.isNotBlank()) return false
    // Images narrower than their container flow inline when no display is given
    if (node.optValue("type").asString() == "image") {
        val width = parseLength(style.optValue("width"), contentWidth)
        return width > 0f && width < contentWidth
    }
    return false
}

/**
 * Measured text width plus horizontal padding, both border sides and 2 extra px, capped at the
 * content width. Blank text returns 0, which makes the caller use the full content width.
 */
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
    val borderWidth = parseBorderWidth(style) * 2f
    return minOf(
        contentWidth,
        paint.measureText(text) + paddingLeft + paddingRight + borderWidth + 2f
    )
}

/**
 * backgroundColor wins over background. background counts only when it starts with "#" or "rgba(",
 * so any other background value leaves the node transparent.
 */
private fun resolveNodeColor(style: JSONObject): Int {
    val backgroundColor = style.optValue("backgroundColor").asString()
    if (backgroundColor.isNotBlank()) return parseColor(backgroundColor, AndroidColor.TRANSPARENT)
    val background = style.optValue("background").asString()
    if (background.startsWith("#") || background.lowercase(Locale.ROOT).startsWith("rgba(")) {
        return parseColor(background, AndroidColor.TRANSPARENT)
    }
    return AndroidColor.TRANSPARENT
}

private fun parseBorderWidth(style: JSONObject): Float {
    return parseBorderSideWidth(style, "border")
}

/**
 * Only the first non-blank token is read, so the width must come first in the shorthand. It is
 * parsed against 0, so a percentage width resolves to 0, and a word such as none gives 0.
 */
private fun parseBorderSideWidth(style: JSONObject, key: String): Float {
    val border = style.optValue(key).asString()
    return border.split(" ").firstOrNull { it.isNotBlank() }?.let { parseLength(it, 0f) } ?: 0f
}

private fun parseBorderColor(style: JSONObject, key: String): Int {
    val border = style.optValue(key).asString()
    // The last space-separated token is taken as the colour, with spaces around the commas of an
    // rgba() colour dropped first so it stays one token. An unparseable token yields transparent.
    val part = border.replace(Regex("\\s*,\\s*"), ",").split(" ").filter { it.isNotBlank() }.lastOrNull().orEmpty()
    return parseColor(part, AndroidColor.TRANSPARENT)
}

/**
 * rgba() channels are rounded and clamped to 0..255, and the alpha fraction is multiplied by 255,
 * so rgba(255,0,0,0.5) has alpha 128. Hex reordering example: "#11223380" becomes "#80112233".
 * Anything that Color.parseColor rejects yields the fallback instead of throwing.
 */
private fun parseColor(value: String, fallback: Int): Int {
    val text = value.trim()
    if (text.isBlank()) return fallback
    if (text.lowercase(Locale.ROOT).startsWith("rgba(") && text.endsWith(")")) {
        val numbers = text.substringAfter("(")
            .substringBeforeLast(")")
            .split(",")
        if (numbers.size >= 4) {
            val r = numbers[0].trim().toFloatOrNull() ?: return fallback
            val g = numbers[1].trim().toFloatOrNull() ?: return fallback
            val b = numbers[2].trim().toFloatOrNull() ?: return fallback
            val a = numbers[3].trim().toFloatOrNull() ?: return fallback
            return AndroidColor.argb(
                (a * 255).roundToInt().coerceIn(0, 255),
                r.roundToInt().coerceIn(0, 255),
                g.roundToInt().coerceIn(0, 255),
                b.roundToInt().coerceIn(0, 255)
            )
        }
    }
    // CSS writes eight hex digits with alpha last, while Color.parseColor reads alpha first; nor
    // does it read short hex, whose digits each stand twice (#ccc is #cccccc).
    val argbText = when {
        text.startsWith("#") && text.length == 9 -> "#" + text.substring(7) + text.substring(1, 7)
        text.startsWith("#") && text.length == 4 -> "#" + text.drop(1).map { "$it$it" }.joinToString("")
        else -> text
    }
    return runCatching { AndroidColor.parseColor(argbText) }.getOrDefault(fallback)
}

/**
 * Numbers of 700 or more count as bold. Strings count only when they are bold, 700, 800 or 900, so
 * "600" or "bolder" stay regular.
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

// Asks the backend for the shop's share QR code; returns "" on any failure.
internal suspend fun requestPosterQrCode(userId: Long, storeId: Long, lang: String): String {
    // Non-positive ids return "" without any network call.
    if (userId <= 0L || storeId <= 0L) {
        return ""
    }
    try {
        val response = getHttpManager().post<Map<String, Any?>>(
            "other/get/shareCode",
            mapOf(
                "userId" to userId,
                "name" to "\u5fae\u5e97",
                "type" to "\u5fae\u5e97",
                "typeId" to storeId,
                "shareType" to "\u6d77\u62a5",
                "shareData" to 0,
                "fuzzyPriceType" to 0,
                "lang" to lang,
            ),
        )
        // The code field decides when present, and status is used only when code is absent or
        // null, so {"status":200} passes.
        if (response.responseCode() != 200) {
            return ""
        }
        // data may arrive as a Map or a JSONObject; a missing data or qrcode1 field gives "".
        return response["data"].asMap()?.get("qrcode1").asString().trim()
    } catch (e: Exception) {
        logger.error("[ShopPosterPreview] getQr failed", e.message ?: "")
        return ""
    }
}

// Copies the poster CSS tree and swaps the old QR image source for the new one.
internal fun rebuildCssDataWithQr(source: JSONObject, oldQr: String, newQr: String): JSONObject {
    // A round trip through JSON text gives a deep copy, so the source tree is never changed; if
    // parsing fails, the copy is an empty object.
    val copy = runCatching { JSONObject(source.toString()) }.getOrDefault(JSONObject())
    // With either URL blank, the untouched copy is returned.
    if (oldQr.isNotBlank() && newQr.isNotBlank()) {
        replaceQrInNode(copy, oldQr, newQr)
    }
    return copy
}

/**
 * Depth-first walk that rewrites every image node whose src equals oldQr exactly. asJsonArray and
 * asJsonObject return the same instances they are given, so put changes the copied tree in place.
 */
private fun replaceQrInNode(node: JSONObject, oldQr: String, newQr: String) {
    if (node.optValue("type").asString() == "image" && node.optValue("src").asString() == oldQr) {
        node.put("src", newQr)
    }
    val views = node.optValue("views").asJsonArray()
    if (views != null) {
        for (i in 0 until views.length()) {
            val child = views.opt(i).asJsonObject()
            if (child != null) {
                replaceQrInNode(child, oldQr, newQr)
            }
        }
    }
}

// Loads a bitmap from an http(s) URL or a local file path.
private fun decodeBitmap(source: String): Bitmap? {
    // Returns null for a blank source; a failed fetch or decode also yields null, not an
    // exception.
    val path = source.trim()
    if (path.isBlank()) {
        return null
    }
    return runCatching {
        // A remote source means a blocking fetch with 8-second connect and read timeouts. Any
        // other string is treated as a local file path.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            val connection = URL(path).openConnection()
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.getInputStream().use { BitmapFactory.decodeStream(it) }
        } else {
            BitmapFactory.decodeFile(path)
        }
    }.getOrNull()
}

// Fits an image of the given size inside the target, keeping its aspect ratio and centering it.
private fun containRect(width: Int, height: Int, target: RectF): RectF {
    // A degenerate image or target returns the target unchanged, which means stretch to fill.
    if (width <= 0 || height <= 0 || target.width() <= 0f || target.height() <= 0f) {
        return target
    }
    val aspect = width.toFloat() / height
    // Example: a 400×200 image into a 300×300 target has aspect 2 > 1, so fittedHeight is 150 and
    // top is 75, giving (0, 75, 300, 225).
    if (aspect > target.width() / target.height()) {
        val fittedHeight = target.width() / aspect
        val top = target.top + (target.height() - fittedHeight) / 2f
        return RectF(target.left, top, target.right, fittedHeight + top)
    }
    val fittedWidth = target.height() * aspect
    val left = target.left + (target.width() - fittedWidth) / 2f
    return RectF(left, target.top, fittedWidth + left, target.bottom)
}

// Centered source rectangle that crops an image of the given size to the target aspect ratio.
private fun centerCropRect(width: Int, height: Int, targetAspect: Float): Rect {
    // An image with no size gives an empty source rectangle.
    if (width <= 0 || height <= 0) {
        return Rect(0, 0, 0, 0)
    }
    val w = width.toFloat()
    val h = height.toFloat()
    // Example: a 400×200 image at target aspect 1 is too wide, so cropWidth is 200 and left is
    // 100, giving Rect(100, 0, 300, 200).
    if (w / h > targetAspect) {
        val cropWidth = (h * targetAspect).roundToInt().coerceAtLeast(1)
        val left = ((width - cropWidth) / 2).coerceAtLeast(0)
        return Rect(left, 0, (cropWidth + left).coerceAtMost(width), height)
    }
    val cropHeight = (w / targetAspect).roundToInt().coerceAtLeast(1)
    val top = ((height - cropHeight) / 2).coerceAtLeast(0)
    return Rect(0, top, width, (cropHeight + top).coerceAtMost(height))
}

/**
 * Returns the first non-blank, trimmed src, url, img or backgroundImage on the node itself,
 * checked in that order. Otherwise it searches the views depth-first and returns the first hit, or
 * "" if there is none.
 */
internal fun extractFirstImageUrl(data: JSONObject?): String {
    if (data == null) {
        return ""
    }
    val direct = firstNonEmpty(
        data.optValue("src").asString(),
        data.optValue("url").asString(),
        data.optValue("img").asString(),
        data.optValue("backgroundImage").asString(),
    )
    if (direct.isNotBlank()) {
        return direct
    }
    val views = data.optValue("views").asJsonArray()
    if (views != null) {
        for (i in 0 until views.length()) {
            val url = extractFirstImageUrl(views.opt(i).asJsonObject())
            if (url.isNotBlank()) {
                return url
            }
        }
    }
    return ""
}

/**
 * Shallow conversion that keeps key iteration order. JSON null becomes Kotlin null, while nested
 * objects and arrays stay JSONObject and JSONArray.
 */
internal fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        var value = opt(key)
        if (value == JSONObject.NULL) {
            value = null
        }
        map[key] = value
    }
    return map
}

/**
 * Collapses both a missing key and JSON null into Kotlin null, so callers need only null checks.
 */
internal fun JSONObject.optValue(key: String): Any? {
    if (!has(key)) {
        return null
    }
    val value = opt(key)
    if (value == JSONObject.NULL) {
        return null
    }
    return value
}

/**
 * For a Map<String, Any?> receiver this overload is the more specific one, so it wins over
 * Any?.asJsonObject and returns non-null. Null values are kept as JSONObject.NULL rather than
 * dropped, and put may throw JSONException.
 */
@Throws(JSONException::class)
internal fun Map<String, Any?>.asJsonObject(): JSONObject {
    val json = JSONObject()
    for ((key, value) in this) {
        json.put(key, value ?: JSONObject.NULL)
    }
    return json
}

/**
 * A String is parsed only when it starts with "{" after trimming. Unparseable text, and any type
 * other than JSONObject, Map or String, gives null.
 */
internal fun Any?.asJsonObject(): JSONObject? {
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is JSONObject -> this
        is Map<*, *> -> JSONObject(this)
        is String -> {
            val text = trim()
            if (!text.startsWith("{")) {
                null
            } else {
                runCatching { JSONObject(text) }.getOrNull()
            }
        }
        else -> null
    }
}

/**
 * A String is parsed only when it starts with "[" after trimming. Unparseable text, and any type
 * other than JSONArray, List or String, gives null.
 */
internal fun Any?.asJsonArray(): JSONArray? {
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is JSONArray -> this
        is List<*> -> JSONArray(this)
        is String -> {
            val text = trim()
            if (!text.startsWith("[")) {
                null
            } else {
                runCatching { JSONArray(text) }.getOrNull()
            }
        }
        else -> null
    }
}

/**
 * Strings are trimmed, and numbers and booleans use toString, so 12 gives "12" and 1.0 gives
 * "1.0". JSON objects, arrays and other types get the default.
 */
internal fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is String -> trim()
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Fractions are truncated toward zero, so "3.9" and 3.9 both give 3. Booleans map to 1 or 0, and
 * unparseable strings get the default.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is Int -> this
        is Number -> toInt()
        is String -> toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Non-zero numbers are true. Strings are true only for 1, true or yes in any case, so "false", "0"
 * and "no" are false. Other types get the default.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val text = trim().lowercase(Locale.ROOT)
            text == "1" || text == "true" || text == "yes"
        }
        else -> defaultValue
    }
}

/**
 * Returns the first value with non-whitespace content, trimmed, or "" when there is none.
 */
internal fun firstNonEmpty(vararg values: String): String {
    return values.firstOrNull { it.trim().isNotEmpty() }?.trim() ?: ""
}

// Reads "code", falling back to "status".
private fun Map<String, Any?>.responseCode(): Int {
    // Example: {"code":0,"status":200} yields 0, because status is only the default used when code
    // is missing or null.
    return get("code").asInt(get("status").asInt())
}

/**
 * The as? cast checks only that the value is a Map, because type arguments are erased; its keys
 * are not checked to be Strings. A JSONObject is copied into a new map through toMapValue.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is Map<*, *> -> this as? Map<String, Any?>
        is JSONObject -> toMapValue()
        else -> null
    }
}
