/*
 * Lets the user drag a QR code over a photo, then draws the code into the photo at full resolution
 * and uploads the result as a store poster. The page turns route params into PosterEditParams,
 * decodes the photo and fetches and decodes the store's QR code off the main thread, and fits the
 * photo into the free area with resolvePosterLayout. The code's position is kept in dp, relative
 * to the photo's left and top edges, and every drag and layout change passes through
 * clampCodeX/clampCodeY. On confirm, exportComposedPoster scales that dp position to bitmap pixels
 * and writes a PNG to the cache. The PNG is uploaded and registered with the store, and the page
 * then navigates to the preview route with the poster serialized as JSON.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.editphoto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.exifinterface.media.ExifInterface
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.models.PosterInfo
import cn.valrorio.common.models.PosterStyle
import cn.valrorio.common.models.ShopPosterItem
import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import cn.valrorio.shop.services.shopPosterService
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Route opened after a successful submit, with the uploaded poster passed as JSON text in the
 * "poster" param.
 */
private const val PREVIEW_ROUTE = "pages/shop/popularize/poster/preview/preview"
/**
 * Side of the QR code in dp, used both on screen and, scaled to pixels, in the exported bitmap, so
 * the two stay in proportion.
 */
private const val CODE_SIZE_DP = 80f
/**
 * White frame drawn on every side of the code; the clamps keep the framed square, CODE_SIZE_DP + 2
 * * CODE_BORDER_DP wide, inside the photo.
 */
private const val CODE_BORDER_DP = 2f
private const val TIP_WIDTH_DP = 145f
private const val TIP_HEIGHT_DP = 24f

@Composable
fun ShopPopularizePosterEditphotoPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("PosterEditphotoPage") }
    val context = LocalContext.current
    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()

    // Re-parsed only when params change; every state keyed on editParams below resets with it.
    val editParams =
        remember(params) {
            params.toPosterEditParams()
        }
    val baseBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val qrcodeBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Raw QR source string, kept so that submit can retry decoding when the first decode returned
    // null.
    val qrcodeSource = remember { mutableStateOf("") }
    // Starts at the position passed in params and is clamped once the photo's layout is known.
    val codeX = remember(editParams) { mutableFloatStateOf(editParams.x) }
    val codeY = remember(editParams) { mutableFloatStateOf(editParams.y) }
    val isSubmitting = remember { mutableStateOf(false) }
    // Starts fully transparent; the fade-in effect below raises it to 1 after 600 ms.
    val codeOpacity = remember { mutableFloatStateOf(0f) }
    // Stays false until the user drags the code, so clamping and initial values never count as
    // unsaved changes.
    val isEdited = remember(editParams) { mutableStateOf(false) }

    val promptBlock = rememberPromptBlockOwner(prefix = "shop-poster-editphoto")
    PromptBlockEffect(promptBlock, blocked = true, reason = "编辑海报照片页面")

    // Runs once per params value: it rejects invalid params, loads the photo and then fetches the
    // QR code. A failed photo load only shows a toast and does not stop the QR fetch.
    LaunchedEffect(editParams) {
        if (!editParams.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // Decoding may hit the network, the content resolver or the file system, so it runs on the
        // IO dispatcher.
        baseBitmap.value = withContext(Dispatchers.IO) { decodePosterBitmap(context, editParams.img, logger) }
        if (baseBitmap.value == null) {
            Uni.showFailToast("图片加载失败")
        }
        val remoteQrcode = shopPosterService.getShopPosterQrcode(name = "微店", fuzzyPriceType = 0, storeId = resolveStoreId(editParams))
        qrcodeSource.value = remoteQrcode
        qrcodeBitmap.value = withContext(Dispatchers.IO) { decodePosterBitmap(context, remoteQrcode, logger) }
    }

    // Fade the code in shortly after the page opens.
    LaunchedEffect(Unit) {
        delay(600)
        codeOpacity.floatValue = 1f
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.Black),
        ) {
            val baseBitmapValue = baseBitmap.value
            val maxWidthDp = maxWidth.value
            // The image area leaves 44dp for the NavBar drawn above it in the same column.
            val maxHeightDp = (maxHeight - 44.dp).value
            // While the photo is missing, the zero layout hides the image and the code and makes
            // submit refuse to run.
            val layout = remember(baseBitmapValue, maxWidthDp, maxHeightDp) {
                if (baseBitmapValue == null) {
                    PosterEditLayout(0f, 0f, 0f)
                } else {
                    resolvePosterLayout(
                        imgW = baseBitmapValue.width,
                        imgH = baseBitmapValue.height,
                        maxWidthDp = maxWidthDp,
                        maxHeightDp = maxHeightDp,
                    )
                }
            }

            // When the fitted size changes, clamps the incoming position to the new bounds. For
            // example, with a 337.5dp wide photo, an x of 300 becomes 255.5. It then clears
            // isEdited so the clamp is not reported as a user edit.
            LaunchedEffect(layout.imageWidthDp, layout.imageHeightDp) {
                if (layout.imageWidthDp <= 0f) return@LaunchedEffect
                codeX.floatValue = clampCodeX(codeX.floatValue, layout)
                codeY.floatValue = clampCodeY(codeY.floatValue, layout)
                isEdited.value = false
            }

            // Ignores taps while a submit is running. It checks locally that a photo, a source
            // string and a laid-out size exist before launching the coroutine that does the
            // resolve, compose, upload and navigate steps.
            val submitPoster: () -> Unit = submitPoster@{
                if (isSubmitting.value) return@submitPoster
                val source = baseBitmap.value
                if (source == null || editParams.img.isBlank() || layout.imageWidthDp <= 0f) {
                    Uni.showFailToast("生成海报失败")
                    return@submitPoster
                }
                coroutineScope.launch {
                    isSubmitting.value = true
                    Uni.showLoading("生成海报...")
                    try {
                        val storeId = resolveStoreId(editParams)
                        // A store id of zero or less means none of the three sources in
                        // resolveStoreId produced one.
                        if (storeId <= 0L) {
                            Uni.showFailToast("生成海报失败")
                            return@launch
                        }
                        // Retries decoding only when a source string exists but the earlier decode
                        // returned null.
                        if (qrcodeBitmap.value == null && qrcodeSource.value.isNotBlank()) {
                            qrcodeBitmap.value = withContext(Dispatchers.IO) {
                                decodePosterBitmap(context, qrcodeSource.value, logger)
                            }
                        }
                        val qrcode = qrcodeBitmap.value
                        if (qrcode == null) {
                            Uni.showFailToast("获取二维码失败")
                            return@launch
                        }
                        val composedPath = withContext(Dispatchers.IO) {
                            exportComposedPoster(
                                context = context,
                                baseBitmap = source,
                                qrcodeBitmap = qrcode,
                                layout = layout,
                                codeX = codeX.floatValue,
                                codeY = codeY.floatValue,
                                mirror = editParams.mirror,
                            )
                        }
                        // exportComposedPoster returns an empty path for any failure while drawing
                        // or writing.
                        if (composedPath.isBlank()) {
                            Uni.showFailToast("生成海报失败")
                            return@launch
                        }
                        // The local PNG is uploaded first, and its remote URL is then registered
                        // as a poster for the resolved store.
                        val uploadResult = OssService.getInstance().uploadImage(composedPath)
                        val uploadedPoster = shopPosterService.uploadPoster(uploadResult.url, storeId)
                        if (uploadedPoster == null) {
                            Uni.showFailToast("提交保存失败，请重试")
                            return@launch
                        }
                        Uni.hideLoading()
                        // The poster goes through the route params as a JSON string built by
                        // toJsonText, along with fixed flag values for the preview page.
                        onNavigate(
                            PREVIEW_ROUTE,
                            mapOf(
                                "poster" to uploadedPoster.toJsonText(),
                                "type" to "自定义",
                                "skipCompose" to 1,
                                "saved" to 1,
                            ),
                        )
                    } catch (e: Exception) {
                        logger.error("[PosterEditphoto] submit error", e.message.orEmpty())
                        Uni.showFailToast("生成海报失败")
                    } finally {
                        Uni.hideLoading()
                        isSubmitting.value = false
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
            ) {
                // The snapshot is the current code position; isReady stays false until the first
                // drag, and a new editParams value resets the tracking.
                val hasUnsavedChanges =
                    rememberHasUnsavedChanges(
                        snapshot = listOf(codeX.floatValue, codeY.floatValue),
                        isReady = isEdited.value,
                        resetKey = editParams,
                    )
                // Both the confirm text and the NavBar's save action for unsaved changes call the
                // same submitPoster, so its re-entry guard covers both.
                NavBar(
                    title = "编辑照片",
                    navBackgroundColor = Color.Black,
                    titleColor = Color.White,
                    backIconColor = Color.White,
                    onBackClick = onBack,
                    rightButton = {
                        Text(
                            text = "确定",
                            color = Color.White,
                            fontSize = displayService.getFontSize(16f).sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .padding(end = 15.dp)
                                .clickable { submitPoster() },
                        )
                    },
                    confirmUnsavedChanges = hasUnsavedChanges,
                    onSaveUnsavedChanges = submitPoster,
                )

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(Color.Black),
                ) {
                    // Drawn only after a positive layout exists, so the code's dp coordinates
                    // always refer to a real photo rect.
                    if (baseBitmapValue != null && layout.imageWidthDp > 0f) {
                        // The photo is stretched to the fitted size and flipped horizontally when
                        // mirror is set; exportComposedPoster applies the same flip to the saved
                        // bitmap.
                        Image(
                            bitmap = baseBitmapValue.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .offset(x = layout.imageLeftDp.dp, y = 0.dp)
                                .size(width = layout.imageWidthDp.dp, height = layout.imageHeightDp.dp)
                                .graphicsLayer { scaleX = if (editParams.mirror) -1f else 1f },
                            contentScale = ContentScale.FillBounds,
                        )

                        // codeX and codeY place the code itself, so the framed box starts one
                        // border width earlier on each axis. At the minimum clamp of 2, the box's
                        // left edge sits exactly on the photo's left edge.
                        Box(
                            modifier = Modifier
                                .offset(
                                    x = (layout.imageLeftDp + codeX.floatValue - CODE_BORDER_DP).dp,
                                    y = (codeY.floatValue - CODE_BORDER_DP).dp,
                                )
                                .size((CODE_SIZE_DP + CODE_BORDER_DP * 2f).dp)
                                .graphicsLayer { alpha = codeOpacity.floatValue }
                                .zIndex(2f)
                                .pointerInput(layout, density.density) {
                                    // Drag deltas arrive in px, the code position is kept in dp.
                                    detectDragGestures { change, dragAmount ->
                                        change.consume()
                                        // Dividing the pixel delta by density gives dp. For
                                        // example, a 30px drag at density 3 moves the code 10dp
                                        // before clamping.
                                        codeX.floatValue = clampCodeX(codeX.floatValue + dragAmount.x / density.density, layout)
                                        codeY.floatValue = clampCodeY(codeY.floatValue + dragAmount.y / density.density, layout)
                                        isEdited.value = true
                                    }
                                }
                                .background(Color.White),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A bundled placeholder image is shown until the QR bitmap has been
                            // decoded.
                            val currentQrcode = qrcodeBitmap.value
                            if (currentQrcode != null) {
                                Image(
                                    bitmap = currentQrcode.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier.size(CODE_SIZE_DP.dp),
                                    contentScale = ContentScale.FillBounds,
                                )
                            } else {
                                Image(
                                    painter = painterResource(R.drawable.poster_code_item),
                                    contentDescription = null,
                                    modifier = Modifier.size(CODE_SIZE_DP.dp),
                                    contentScale = ContentScale.FillBounds,
                                )
                            }
                        }

                        // Centred across the full width and placed just above the photo's bottom
                        // edge, as computed by getTipTop.
                        Box(
                            modifier = Modifier
                                .offset(
                                    x = ((maxWidthDp - TIP_WIDTH_DP) / 2f).dp,
                                    y = getTipTop(layout).dp,
                                )
                                .size(width = TIP_WIDTH_DP.dp, height = TIP_HEIGHT_DP.dp)
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color(0xFF272727))
                                .zIndex(3f),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "拖动二维码可随意摆放",
                                color = Color.White,
                                fontSize = displayService.getFontSize(12f).sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 12.sp,
                            )
                        }
                    }
                }

                // Its zero height plus navigationBarsPadding makes it exactly as tall as the
                // bottom system-bar inset, keeping the image area above it.
                Spacer(modifier = Modifier.fillMaxWidth().height(0.dp).navigationBarsPadding().background(Color.Black))
            }

        }
    }
}

/**
 * Tries the id from the params first, then the id cached by shopService, then the current shop's
 * id. It returns 0 when none of them is positive, which the caller treats as failure.
 */
private suspend fun resolveStoreId(params: PosterEditParams): Long {
    if (params.storeId > 0L) {
        return params.storeId
    }
    val cachedStoreId = shopService.getStoreId()
    if (cachedStoreId > 0L) {
        return cachedStoreId
    }
    return shopService.getCurrentShop()?.storeId?.toLong() ?: 0L
}

/**
 * Fits the photo to the full width, and to the height if it is too tall, keeping the aspect ratio
 * and centring it horizontally. For example, a 1080x1920 photo in a 360x600 area gives a height of
 * 640, which is over 600, so the result is width 337.5, height 600 and left 11.25.
 */
private fun resolvePosterLayout(
    imgW: Int,
    imgH: Int,
    maxWidthDp: Float,
    maxHeightDp: Float,
): PosterEditLayout {
    // Any non-positive size yields the zero layout, which the page reads as "not ready".
    if (imgW <= 0 || imgH <= 0 || maxWidthDp <= 0f || maxHeightDp <= 0f) {
        return PosterEditLayout(0f, 0f, 0f)
    }
    var imageHeightDp = imgH.toFloat() * maxWidthDp / imgW.toFloat()
    var imageWidthDp = maxWidthDp
    if (imageHeightDp > maxHeightDp) {
        imageWidthDp = imgW.toFloat() * maxHeightDp / imgH.toFloat()
        imageHeightDp = maxHeightDp
    }
    val imageLeftDp = (maxWidthDp - imageWidthDp) / 2f
    return PosterEditLayout(imageWidthDp, imageHeightDp, imageLeftDp)
}

private fun clampCodeX(value: Float, layout: PosterEditLayout): Float {
    // Keeps the framed code inside the photo: a 337.5dp wide photo allows x from 2 to 255.5. When
    // the photo is narrower than 84dp, maxX is raised to 2 so that coerceIn still gets a valid
    // range and the code is pinned at 2.
    val maxX = (layout.imageWidthDp - CODE_SIZE_DP - CODE_BORDER_DP).coerceAtLeast(CODE_BORDER_DP)
    return value.coerceIn(CODE_BORDER_DP, maxX)
}

private fun clampCodeY(value: Float, layout: PosterEditLayout): Float {
    // Same rule as clampCodeX, applied to the photo's height.
    val maxY = (layout.imageHeightDp - CODE_SIZE_DP - CODE_BORDER_DP).coerceAtLeast(CODE_BORDER_DP)
    return value.coerceIn(CODE_BORDER_DP, maxY)
}

/**
 * Places the tip's top 15dp plus its own height above the photo's bottom edge. A 600dp tall photo
 * gives 561. The value never goes below 0 for very short photos.
 */
private fun getTipTop(layout: PosterEditLayout): Float =
    (layout.imageHeightDp - 15f - TIP_HEIGHT_DP).coerceAtLeast(0f)

/**
 * Every field tolerates missing or oddly typed values, because the helpers below fall back to
 * defaults instead of throwing.
 */
private fun Map<String, Any>.toPosterEditParams(): PosterEditParams {
    val img = this["img"].asString()
    val x = this["x"].asFloat()
    val y = this["y"].asFloat()
    val oldMap = this["old"].asMap()
    val old = PosterEditPoint(oldMap?.get("x").asFloat(), oldMap?.get("y").asFloat())
    // Without a usable previous position, fall back to the current one.
    val resolvedOld = if (oldMap == null || old.x == 0f && old.y == 0f && (x != 0f || y != 0f)) {
        PosterEditPoint(x, y)
    } else {
        old
    }
    return PosterEditParams(
        img = img,
        x = x,
        y = y,
        old = resolvedOld,
        mirror = this["mirror"].asBoolean(),
        storeId = this["storeId"].asLong(),
    )
}

/**
 * Null and JSONObject.NULL give the default; numbers and booleans are rendered as text, so 12
 * becomes "12".
 */
private fun Any?.asString(
    defaultValue: String = "",
): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numeric strings are parsed, so "1.5" gives 1.5, while "abc" gives the default. Null and
 * JSONObject.NULL fall through to the default branch.
 */
private fun Any?.asFloat(
    defaultValue: Float = 0f,
): Float {
    return when (this) {
        is Number -> toFloat()
        is String -> toFloatOrNull() ?: defaultValue
        is Boolean -> if (this) 1f else 0f
        else -> defaultValue
    }
}

/**
 * Any non-zero number counts as true after truncation to Int, so 2 is true but 0.5 is false.
 * Strings are true only for "true", in any case, or "1".
 */
private fun Any?.asBoolean(
    defaultValue: Boolean = false,
): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> equals("true", ignoreCase = true) || this == "1"
        else -> defaultValue
    }
}

/**
 * Strings must be whole numbers: "12" gives 12, but "12.5" fails toLongOrNull and gives the
 * default. A Number is truncated, so 12.9 gives 12.
 */
private fun Any?.asLong(
    defaultValue: Long = 0L,
): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * The Map branch casts without checking key types. JSONObject and JSON-text inputs are copied into
 * a new map with JSONObject.NULL turned into null, and text that does not parse as JSON yields
 * null.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
    return when (val value = this) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject ->
            buildMap<String, Any?> {
                value.keys().forEach { key ->
                    val item = value.opt(key)
                    put(key, if (item == JSONObject.NULL) null else item)
                }
            }
        is String ->
            runCatching {
                val json = JSONObject(value)
                buildMap<String, Any?> {
                    json.keys().forEach { key ->
                        val item = json.opt(key)
                        put(key, if (item == JSONObject.NULL) null else item)
                    }
                }
            }.getOrNull()
        else -> null
    }
}

/**
 * Draws the photo at its own pixel size, optionally mirrored, then the framed QR code scaled from
 * on-screen dp to pixels. It writes the result as a PNG under the cache directory and returns the
 * absolute path, or an empty string on any exception.
 */
private fun exportComposedPoster(
    context: Context,
    baseBitmap: Bitmap,
    qrcodeBitmap: Bitmap,
    layout: PosterEditLayout,
    codeX: Float,
    codeY: Float,
    mirror: Boolean,
): String {
    return try {
        val output = Bitmap.createBitmap(baseBitmap.width, baseBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val destRect = Rect(0, 0, output.width, output.height)
        if (mirror) {
            canvas.save()
            // Flipping around the bitmap's centre keeps the mirrored photo inside the canvas,
            // matching the on-screen scaleX of -1. The canvas is restored afterwards so the QR
            // code is not mirrored.
            canvas.scale(-1f, 1f, output.width / 2f, output.height / 2f)
            canvas.drawBitmap(baseBitmap, null, destRect, paint)
            canvas.restore()
        } else {
            canvas.drawBitmap(baseBitmap, null, destRect, paint)
        }

        // Map the on-screen dp position to bitmap pixels.
        val scale = if (layout.imageWidthDp > 0f) output.width / layout.imageWidthDp else 1f
        // codeX is measured from the photo's left edge, not the screen, so no imageLeftDp offset
        // applies here. For example, a 1080px wide bitmap shown 337.5dp wide gives a scale of 3.2,
        // so codeX 100 maps to 320px, the code to 256px and the border to 6.4px.
        val left = codeX * scale
        val top = codeY * scale
        val size = CODE_SIZE_DP * scale
        val border = CODE_BORDER_DP * scale
        val qrRect = RectF(left, top, left + size, top + size)
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
        // The white frame is drawn first and the QR code on top of it, so only a ring of
        // border-width stays visible.
        canvas.drawRect(RectF(left - border, top - border, left + size + border, top + size + border), borderPaint)
        canvas.drawBitmap(qrcodeBitmap, null, qrRect, paint)

        val exportDir = File(context.cacheDir, "popularize_poster")
        if (!exportDir.exists()) {
            exportDir.mkdirs()
        }
        // The timestamp in the name gives each export its own file in the cache directory.
        val outputFile = File(exportDir, "popularize_editphoto_${System.currentTimeMillis()}.png")
        FileOutputStream(outputFile).use { stream ->
            output.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        outputFile.absolutePath
    } catch (e: Exception) {
        ""
    }
}

/**
 * Chooses a decoder by the prefix of the trimmed source, checked in order. Anything that matches
 * no prefix is treated as bare base64. Blank input returns null, and any exception is logged and
 * returns null. The http(s) branch does a blocking network read, which is why callers run this on
 * IO.
 */
internal fun decodePosterBitmap(
    context: Context,
    source: String,
    logger: Logger,
): Bitmap? {
    val trimmedSource = source.trim()
    if (trimmedSource.isBlank()) {
        return null
    }
    return try {
        when {
            trimmedSource.startsWith("content://") -> decodeContentBitmap(context, Uri.parse(trimmedSource))
            trimmedSource.startsWith("file://") -> decodeFileBitmap(Uri.parse(trimmedSource).path.orEmpty())
            trimmedSource.startsWith("http://") || trimmedSource.startsWith("https://") ->
                URL(trimmedSource).openStream().use { BitmapFactory.decodeStream(it) }
            // For a data URI, everything after the first comma is taken as the base64 payload.
            trimmedSource.startsWith("data:image") ->
                decodeBase64Bitmap(trimmedSource.substringAfter(','))
            trimmedSource.startsWith("/") -> decodeFileBitmap(trimmedSource)
            else -> decodeBase64Bitmap(trimmedSource)
        }
    } catch (e: Exception) {
        logger.error("[PosterEditphoto] decode bitmap error", e.message.orEmpty())
        null
    }
}

/**
 * Invalid base64 is caught and gives null, and decodeByteArray also gives null for bytes that are
 * not an image.
 */
private fun decodeBase64Bitmap(value: String): Bitmap? {
    return runCatching {
        val bytes = Base64.decode(value, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}

/**
 * The EXIF read uses its own stream, closed by use, so decoding opens a fresh stream from the
 * start of the content. An unreadable orientation falls back to normal.
 */
private fun decodeContentBitmap(context: Context, uri: Uri): Bitmap? {
    val orientation =
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    val bitmap = context.contentResolver.openInputStream(uri)?.use { stream -> BitmapFactory.decodeStream(stream) }
    return if (bitmap != null) rotateBitmapByExif(bitmap, orientation) else null
}

/**
 * The bitmap is decoded before EXIF is read, so an undecodable file returns null without touching
 * EXIF. An unreadable EXIF block leaves the image unrotated.
 */
private fun decodeFileBitmap(path: String): Bitmap? {
    if (path.isBlank()) {
        return null
    }
    val bitmap = BitmapFactory.decodeFile(path) ?: return null
    val orientation =
        runCatching {
            ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    return rotateBitmapByExif(bitmap, orientation)
}

/**
 * Builds a matrix for the EXIF orientation and returns a transformed copy. Normal, undefined or
 * unknown orientations return the input bitmap unchanged.
 */
private fun rotateBitmapByExif(bitmap: Bitmap, orientation: Int): Bitmap {
    val matrix = Matrix()
    val needRotate =
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.postRotate(90f)
                true
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.postRotate(180f)
                true
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.postRotate(270f)
                true
            }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                // On a fresh identity matrix, preScale and postScale give the same mirror.
                matrix.preScale(-1f, 1f)
                true
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.preScale(1f, -1f)
                true
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // postScale is applied after the rotation, so the image is rotated first and then
                // mirrored. This produces the transpose and transverse orientations.
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
                true
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
                true
            }
            else -> false
        }
    if (!needRotate) {
        return bitmap
    }
    return runCatching {
        // When createBitmap returns a new object, the source is recycled, so callers must only use
        // the returned bitmap. If the transform throws, the untransformed bitmap is returned
        // instead.
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (rotated != bitmap) {
            bitmap.recycle()
        }
        rotated
    }.getOrElse { bitmap }
}

/**
 * Serializes the uploaded poster for the preview route's "poster" param. The style and info
 * objects are added only when they are non-null.
 */
private fun ShopPosterItem.toJsonText(): String {
    return JSONObject().apply {
        put("id", id)
        put("icon", icon)
        put("url", url)
        put("posterType", posterType)
        put("name", name)
        put("isOld", isOld)
        put("mirror", mirror)
        put("isFavorite", isFavorite)
        put("isHidden", isHidden)
        style?.let { put("style", it.toJsonObject()) }
        info?.let { put("info", it.toJsonObject()) }
    }.toString()
}

/**
 * Built from a Kotlin map through JSONObject's Map constructor, with the same keys as the
 * PosterStyle properties.
 */
private fun PosterStyle.toJsonObject(): JSONObject {
    return JSONObject(
        mapOf(
            "position" to position,
            "top" to top,
            "left" to left,
            "right" to right,
            "layout" to layout,
            "textColor" to textColor,
            "lineColor" to lineColor,
            "qrSize" to qrSize,
            "qrBorder" to qrBorder,
        ),
    )
}

/**
 * Same pattern as PosterStyle.toJsonObject, here for the size fields of PosterInfo.
 */
private fun PosterInfo.toJsonObject(): JSONObject {
    return JSONObject(
        mapOf(
            "width" to width,
            "height" to height,
            "imgW" to imgW,
            "imgH" to imgH,
            "bottom" to bottom,
        ),
    )
}
