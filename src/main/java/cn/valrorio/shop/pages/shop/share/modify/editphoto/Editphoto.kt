/*
 * Shows an image decoded from a route parameter at full screen width, lets the user drag a code
 * marker over it, and on confirm posts the marker position in pixels to a poster endpoint and
 * opens the preview route with the response. Route params are parsed once into a params object,
 * the bitmap is decoded on the IO dispatcher, and the layout measured inside BoxWithConstraints is
 * copied into a state that submit reads. codeX and codeY hold the marker's top-left in dp relative
 * to the image. Both the layout effect and the drag handler pass them through clampCodeX and
 * clampCodeY. The submitting flag blocks back navigation and repeated submits while a request
 * runs.
 */
package cn.valrorio.shop.pages.shop.share.modify.editphoto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import java.io.File
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

private const val PREVIEW_ROUTE = "pages/shop/popularize/poster/preview/preview"

/**
 * Side of the square code marker in dp; the clamp functions subtract it so the whole marker stays
 * on the image, e.g. a 360 dp wide image allows x from 0 to 280.
 */
private const val CODE_SIZE_DP = 80f

private const val TIP_WIDTH_DP = 145f

private const val TIP_HEIGHT_DP = 24f

/**
 * 拖拽二维码，确认后提交海报生成所需转换后的实际像素坐标，并跳转海报预览。
 */
@Composable
fun ShopShareModifyEditphotoPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  val context = LocalContext.current
  val density = LocalDensity.current
  val scope = rememberCoroutineScope()
  val logger = remember { Logger("ShareModifyEditphoto") }
  // Parsed again only when the params map changes; codeX, codeY and loaded are keyed on the
  // result, so new params reset the marker to the routed x and y and clear loaded.
  val routeParams = remember(params) { params.toModifyEditphotoParams() }
  val bitmap = remember { mutableStateOf<Bitmap?>(null) }
  val imageInfo = remember { mutableStateOf(ModifyImageInfo()) }
  val codeX = remember(routeParams) { mutableFloatStateOf(routeParams.x) }
  val codeY = remember(routeParams) { mutableFloatStateOf(routeParams.y) }
  // Starts at 0 so the marker is invisible until the delayed effect below sets it to 1.
  val codeAlpha = remember { mutableFloatStateOf(0f) }
  val layout = remember { mutableStateOf(ModifyEditphotoLayout()) }
  val submitting = remember { mutableStateOf(false) }
  // Becomes true only once a valid layout has clamped the position, and is passed with the
  // coordinates to rememberHasUnsavedChanges.
  val loaded = remember(routeParams) { mutableStateOf(false) }

  // System back is ignored while a submit is running, matching the NavBar back button.
  BackHandler {
    if (!submitting.value) onBack()
  }

  val whiteColor = colorResource(R.color.color_FFFFFF)
  val primaryColor = colorResource(R.color.color_333333)
  val controlColor = colorResource(R.color.color_272727)
  val tipTextColor = colorResource(R.color.color_FFFFFF)
  // The onDispose lambda is created once, so it reads this updated state to recycle the latest
  // bitmap rather than the one captured at first composition.
  val currentBitmap = rememberUpdatedState(bitmap.value)

  DisposableEffect(Unit) {
    onDispose {
      currentBitmap.value?.recycle()
    }
  }

  LaunchedEffect(routeParams) {
    if (!routeParams.valid) {
      Uni.showFailToast("页面参数错误")
      onBack()
      return@LaunchedEffect
    }

    // A bitmap from earlier params is recycled and cleared before decoding, so nothing draws a
    // recycled bitmap.
    bitmap.value?.recycle()
    bitmap.value = null
    val loadedBitmap =
      withContext(Dispatchers.IO) {
        decodeEditphotoBitmap(context = context, source = routeParams.img, logger = logger)
      }
    // On failure the page stays open with no bitmap, so neither image nor marker is drawn and
    // loaded stays false.
    if (loadedBitmap == null) {
      Uni.showFailToast("图片加载失败")
      return@LaunchedEffect
    }
    // The bitmap's natural pixel size, which submit divides by the on-screen width to get the
    // scale.
    imageInfo.value = ModifyImageInfo(loadedBitmap.width, loadedBitmap.height)
    bitmap.value = loadedBitmap
  }

  LaunchedEffect(Unit) {
    delay(600L)
    codeAlpha.floatValue = 1f
  }

  Column(
    modifier =
      Modifier
        .fillMaxSize()
        .background(whiteColor),
  ) {
    // Rebuilt on each recomposition, so it passes the layout value current at that time, while
    // codeX and codeY are read when submit runs.
    val submitPoster: () -> Unit = {
      submit(
        routeParams = routeParams,
        scope = scope,
        submitting = submitting,
        density = density,
        onNavigate = onNavigate,
        logger = logger,
        codeX = codeX,
        codeY = codeY,
        imageInfo = imageInfo,
        layout = layout.value,
      )
    }

    val hasUnsavedChanges =
      rememberHasUnsavedChanges(
        listOf(codeX.floatValue, codeY.floatValue),
        loaded.value,
        routeParams,
      )

    NavBar(
      title = "编辑照片",
      navBackgroundColor = whiteColor,
      titleColor = primaryColor,
      rightTextColor = primaryColor,
      rightText = "确定",
      backIconColor = primaryColor,
      rightTextFontSize = 16,
      onBackClick = { if (!submitting.value) onBack() },
      onRightClick = submitPoster,
      confirmUnsavedChanges = hasUnsavedChanges,
    )

    BoxWithConstraints(
      modifier =
        Modifier
          .fillMaxWidth()
          .weight(1f)
          .background(whiteColor)
          .clipToBounds(),
    ) {
      val currentBitmap = bitmap.value
      val currentLayout =
        remember(currentBitmap, maxWidth, maxHeight) {
          if (currentBitmap == null || maxWidth <= 0.dp) {
            ModifyEditphotoLayout(contentHeightDp = maxHeight.value)
          } else {
            val imageHeight = currentBitmap.height * maxWidth.value / currentBitmap.width
            ModifyEditphotoLayout(
              imageWidthDp = maxWidth.value,
              imageHeightDp = imageHeight,
              contentHeightDp = maxHeight.value,
            )
          }
        }

      // Keyed on the three sizes rather than the object, so it runs only when a dimension changes;
      // it mirrors the layout into the state used by submit.
      LaunchedEffect(
        currentLayout.imageWidthDp,
        currentLayout.imageHeightDp,
        currentLayout.contentHeightDp,
      ) {
        layout.value = currentLayout
        if (currentLayout.valid) {
          // Keep the code inside the image after a layout change
          codeX.floatValue = clampCodeX(codeX.floatValue, currentLayout)
          codeY.floatValue = clampCodeY(codeY.floatValue, currentLayout)
          loaded.value = true
        }
      }

      // Rebuilt when the layout or density changes so the clamps inside use the current bounds;
      // pointerInput is keyed on the same values to restart with it.
      val dragHandler =
        remember(currentLayout, density) {
          PointerInputEventHandler {
            awaitEachGesture {
              // Each gesture follows only the pointer that went down first and ends when that
              // pointer lifts or disappears from the event.
              val down = awaitFirstDown()
              var changed = false
              var canDrag = true
              while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null || !change.pressed) break
                // The down event is consumed once, on the first move; changed records that a move
                // happened so the down is consumed again when the gesture ends.
                if (canDrag) {
                  canDrag = false
                  changed = true
                  down.consume()
                }
                // Pointer deltas are in pixels while the position is in dp, e.g. a 30 px move at
                // density 3 adds 10 dp before clamping.
                val delta = change.position - change.previousPosition
                codeX.floatValue =
                  clampCodeX(
                    codeX.floatValue + with(density) { delta.x.toDp().value },
                    currentLayout,
                  )
                codeY.floatValue =
                  clampCodeY(
                    codeY.floatValue + with(density) { delta.y.toDp().value },
                    currentLayout,
                  )
                // Consuming each move keeps parent handlers from also acting on the drag.
                change.consume()
              }
              if (changed) down.consume()
            }
          }
        }

      val contentHeightDp = maxHeight.value
      // Height of the bottom navigation bar inset converted to dp, used to lift the tip above it.
      val bottomPaddingDp = with(density) { WindowInsets.navigationBars.getBottom(this).toDp().value }
      val tipTopDp = getTipTop(contentHeightDp = contentHeightDp, bottomPaddingDp = bottomPaddingDp)
      // Centres the tip horizontally, e.g. (360 − 145) / 2 = 107.5 dp; widths under 145 dp pin it
      // to the left edge.
      val tipLeftDp = ((maxWidth.value - TIP_WIDTH_DP) / 2f).coerceAtLeast(0f)
      Box(
        modifier =
          Modifier
            .fillMaxSize()
            .background(whiteColor),
      ) {
        if (currentBitmap != null && currentLayout.valid) {
          Image(
            bitmap = currentBitmap.asImageBitmap(),
            contentDescription = null,
            modifier =
              Modifier
                .size(
                  width = currentLayout.imageWidthDp.dp,
                  height = currentLayout.imageHeightDp.dp,
                )
                .graphicsLayer {
                  // Flips the image horizontally when mirror is set; the marker offset is not
                  // flipped, and the flag is sent with the payload instead.
                  scaleX = if (routeParams.mirror) -1f else 1f
                },
            contentScale = ContentScale.FillBounds,
          )
          Image(
            painter = painterResource(R.drawable.poster_code_item),
            contentDescription = null,
            modifier =
              Modifier
                .offset(codeX.floatValue.dp, codeY.floatValue.dp)
                .size(CODE_SIZE_DP.dp)
                .graphicsLayer {
                  alpha = codeAlpha.floatValue
                }
                .zIndex(2f)
                .pointerInput(currentLayout, density.density, dragHandler),
            contentScale = ContentScale.FillBounds,
          )
          Box(
            modifier =
              Modifier
                .offset(tipLeftDp.dp, tipTopDp.dp)
                .size(TIP_WIDTH_DP.dp, TIP_HEIGHT_DP.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(controlColor)
                .zIndex(3f),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              text = "拖动二维码可随意摆放",
              color = tipTextColor,
              fontSize = displayService.getFontSize(12f).sp,
              textAlign = TextAlign.Center,
              lineHeight = displayService.getFontSize(12f).sp,
            )
          }
        }
      }
    }
  }
}

private fun submit(
  routeParams: ModifyEditphotoParams,
  scope: CoroutineScope,
  submitting: MutableState<Boolean>,
  density: Density,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  logger: Logger,
  codeX: MutableFloatState,
  codeY: MutableFloatState,
  imageInfo: MutableState<ModifyImageInfo>,
  layout: ModifyEditphotoLayout,
) {
  // The early return ignores taps while a request is in flight; invalid params or layout show a
  // failure toast without any request.
  if (submitting.value) return
  if (!routeParams.valid || !layout.valid) {
    Uni.showFailToast("生成海报失败")
    return
  }

  scope.launch {
    submitting.value = true
    Uni.showLoading("生成海报...")
    try {
      // Store id comes from shopService, falling back to the current shop, and becomes 0 when
      // neither gives a positive value, which fails the check below.
      var storeId = shopService.getStoreId().takeIf { it > 0L }
      if (storeId == null) {
        storeId = shopService.getCurrentShop()?.storeId?.toLong()
      }
      storeId = storeId ?: 0L
      val userId =
        userService.user.userId.takeIf { it > 0L }
          ?: userService.runtimeUserId
      if (storeId <= 0L || userId <= 0L) {
        Uni.showFailToast("生成海报失败")
        return@launch
      }

      // The original source string is uploaded, and the returned url becomes the poster
      // background.
      val uploaded = OssService.getInstance().uploadImage(filePath = routeParams.img)
      // Converts the dp position to pixels, e.g. 100 dp at density 3 gives 300 px, rounded in the
      // payload.
      val realX = with(density) { codeX.floatValue.dp.toPx() }
      val realY = with(density) { codeY.floatValue.dp.toPx() }
      // Floored at 1 px so the scale division cannot divide by zero.
      val baseWidthPx = with(density) { layout.imageWidthDp.dp.toPx() }.coerceAtLeast(1f)
      // scale is the bitmap's natural pixel width over its on-screen pixel width, e.g. 2160 px
      // shown at 360 dp and density 3 gives 2160 / 1080 = 2.0.
      val payload =
        mapOf(
          "storeId" to storeId,
          "userId" to userId,
          "bg" to uploaded.url,
          "code" to "",
          "x" to realX.roundToInt(),
          "y" to realY.roundToInt(),
          "scale" to imageInfo.value.width / baseWidthPx,
          "mirror" to routeParams.mirror,
        )
      val response: Map<String, Any?> = httpManager.post<Map<String, Any?>>(url = "stores/generate/poster", data = payload)
      val data = response["data"]
      // Success needs a 200 in code or status and a non-null data value, which is turned into JSON
      // text for the preview route.
      if (response.responseCode() == 200 && data != null) {
        onNavigate(
          PREVIEW_ROUTE,
          mapOf(
            "poster" to data.toJsonText(),
            "type" to "自定义",
          ),
        )
      } else {
        Uni.showFailToast(response.messageText("生成海报失败"))
      }
    } catch (error: Exception) {
      // Cancellation is rethrown so leaving the page stops the coroutine instead of showing a
      // failure toast.
      if (error is CancellationException) throw error
      logger.error("[ShareModifyEditphoto] submit failed", error.message.orEmpty())
      Uni.showFailToast("生成海报失败")
    } finally {
      // Runs on every path, including the early return for missing ids, so the loading dialog is
      // closed and submitting is cleared.
      Uni.hideLoading()
      submitting.value = false
    }
  }
}

/**
 * Picks a decoder from the trimmed source's prefix in order: content URI, file URI, http(s) URL,
 * data URL (text after the first comma), absolute path, existing relative file, and otherwise raw
 * Base64. The http branch reads the network synchronously, so callers run it on the IO dispatcher.
 * Any exception is logged and yields null.
 */
internal fun decodeEditphotoBitmap(
  context: Context,
  source: String,
  logger: Logger,
): Bitmap? =
  try {
    val normalized = source.trim()
    when {
      normalized.isBlank() -> null
      normalized.startsWith("content://") ->
        decodeContentBitmap(
          context = context,
          uri = Uri.parse(normalized),
        )
      normalized.startsWith("file://") ->
        decodeFileBitmap(
          path = Uri.parse(normalized).path.orEmpty(),
        )
      normalized.startsWith("http://") || normalized.startsWith("https://") ->
        URL(normalized).openStream().use { stream ->
          BitmapFactory.decodeStream(stream)
        }
      normalized.startsWith("data:image") ->
        decodeBase64Bitmap(normalized.substringAfter(','))
      normalized.startsWith("/") ->
        decodeFileBitmap(normalized)
      File(normalized).exists() ->
        decodeFileBitmap(normalized)
      else ->
        decodeBase64Bitmap(normalized)
    }
  } catch (error: Exception) {
    logger.error("[ShareModifyEditphoto] decode bitmap failed", error.message.orEmpty())
    null
  }

/**
 * Bad Base64 is caught by runCatching, and bytes that are not an image make decodeByteArray return
 * null.
 */
private fun decodeBase64Bitmap(value: String): Bitmap? =
  runCatching {
    val bytes = Base64.decode(value, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
  }.getOrNull()

/**
 * Returns null when the resolver yields no stream; the stream is closed after decoding.
 */
private fun decodeContentBitmap(
  context: Context,
  uri: Uri,
): Bitmap? = context.contentResolver.openInputStream(uri)?.use { stream -> BitmapFactory.decodeStream(stream) }

/**
 * A blank path, such as a file URI with no path, returns null without touching the file system.
 */
private fun decodeFileBitmap(path: String): Bitmap? {
  if (path.isBlank()) return null
  return BitmapFactory.decodeFile(path)
}

/**
 * Missing or unparsable numbers become 0, and the old point falls back to the current x and y when
 * the nested map or its keys are absent.
 */
private fun Map<String, Any?>.toModifyEditphotoParams(): ModifyEditphotoParams {
  val x = asFloat(this["x"])
  val y = asFloat(this["y"])
  val old = asMap(this["old"])
  return ModifyEditphotoParams(
    img = asString(this["img"]),
    x = x,
    y = y,
    old =
      ModifyEditphotoPoint(
        x = asFloat(old?.get("x"), x),
        y = asFloat(old?.get("y"), y),
      ),
    mirror = asBoolean(this["mirror"]),
  )
}

/**
 * The upper bound is floored at 0, so an image narrower than the marker pins x at 0.
 */
internal fun clampCodeX(
  value: Float,
  layout: ModifyEditphotoLayout,
): Float = value.coerceIn(0f, (layout.imageWidthDp - CODE_SIZE_DP).coerceAtLeast(0f))

/**
 * Uses the smaller of image and viewport height so the marker stays visible, e.g. a 640 dp image
 * in a 500 dp area allows y up to 420.
 */
internal fun clampCodeY(
  value: Float,
  layout: ModifyEditphotoLayout,
): Float = value.coerceIn(0f, (minOf(layout.imageHeightDp, layout.contentHeightDp) - CODE_SIZE_DP).coerceAtLeast(0f))

/**
 * Places the tip 45 dp above the bottom inset, e.g. 600 − 24 − 45 − 24 = 507 dp, never above the
 * top.
 */
private fun getTipTop(
  contentHeightDp: Float,
  bottomPaddingDp: Float,
): Float = (contentHeightDp - bottomPaddingDp - 45f - TIP_HEIGHT_DP).coerceAtLeast(0f)

/**
 * Prefers the code key, then status, and gives 0 when neither holds a number or numeric string.
 */
private fun Map<String, Any?>.responseCode(): Int = asInt(this["code"], asInt(this["status"]))

/**
 * Tries msg, then message, and uses the default when both are missing or blank.
 */
private fun Map<String, Any?>.messageText(defaultValue: String): String = asString(this["msg"], asString(this["message"], defaultValue)).ifBlank { defaultValue }

private fun Any?.toJsonText(): String =
  when (val value = this) {
    // Null becomes an empty JSON object, and strings pass through unchanged as already-serialised
    // text.
    null, JSONObject.NULL -> "{}"
    is JSONObject -> value.toString()
    is JSONArray -> value.toString()
    is Map<*, *> -> JSONObject(value).toString()
    is Collection<*> -> JSONArray(value).toString()
    is String -> value
    else -> JSONObject.wrap(value)?.toString() ?: "{}"
  }

private fun asString(
  value: Any?,
  defaultValue: String = "",
): String = when (value) {
  // Numbers and booleans are turned into text; every other type gives the default.
  null, JSONObject.NULL -> defaultValue
  is String -> value
  is Number, is Boolean -> value.toString()
  else -> defaultValue
}

/**
 * Fractional numbers are truncated by toInt, booleans map to 1 or 0, and unparsable strings give
 * the default.
 */
private fun asInt(
  value: Any?,
  defaultValue: Int = 0,
): Int = when (value) {
  is Number -> value.toInt()
  is String -> value.toIntOrNull() ?: defaultValue
  is Boolean -> if (value) 1 else 0
  else -> defaultValue
}

private fun asFloat(
  value: Any?,
  defaultValue: Float = 0f,
): Float = when (value) {
  is Number -> value.toFloat()
  is String -> value.toFloatOrNull() ?: defaultValue
  is Boolean -> if (value) 1f else 0f
  else -> defaultValue
}

/**
 * Strings count as true only for "true" in any case or "1"; numbers are true when their integer
 * part is non-zero.
 */
private fun asBoolean(
  value: Any?,
  defaultValue: Boolean = false,
): Boolean = when (value) {
  is Boolean -> value
  is Number -> value.toInt() != 0
  is String -> value.equals("true", ignoreCase = true) || value == "1"
  else -> defaultValue
}

/**
 * Accepts a map, a JSONObject, or JSON text, turning JSONObject.NULL children into null; invalid
 * JSON text and other types give null.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? =
  when (value) {
    is Map<*, *> -> value as Map<String, Any?>
    is JSONObject ->
      buildMap {
        val keys = value.keys()
        while (keys.hasNext()) {
          val key = keys.next()
          val child = value.opt(key)
          put(key, if (child == JSONObject.NULL) null else child)
        }
      }
    is String ->
      runCatching {
        val json = JSONObject(value)
        buildMap {
          val keys = json.keys()
          while (keys.hasNext()) {
            val key = keys.next()
            val child = json.opt(key)
            put(key, if (child == JSONObject.NULL) null else child)
          }
        }
      }.getOrNull()
    else -> null
  }
