/*
 * Renders a large stock-car list card in Jetpack Compose and keeps the bitmap caches its images
 * draw from. StockItemBig computes its per-bill values once, then lays an image column and an info
 * column side by side in a Row, and draws a centered tip overlay, a star rating and a tip icon on
 * top of them. Every image goes through StockAnyImage. Drawable resources are decoded at
 * display-size sampling into a byte-bounded LRU keyed by id, density and UI mode. Other models are
 * fetched with Coil at a fixed pixel size into a second LRU keyed by model and size. Both caches
 * live for the whole process and every access synchronizes on the cache object, and
 * preloadStockItemResources can fill the resource cache before any card is shown.
 */
package cn.valrorio.common.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService
import android.graphics.drawable.BitmapDrawable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlin.math.roundToInt
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.setValue
import kotlin.ranges.coerceAtLeast
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.VinOrLicenseResult
import cn.valrorio.common.services.MoneyDisplay
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.getBookBillItemService
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.platform.LocalDensity
import coil.size.Scale
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import kotlin.ranges.coerceIn


// 按像素字节数（宽 × 高 × 4）计算占用的位图缓存
private val stockResourceBitmapCache = object : LruCache<String, ImageBitmap>(12 * 1024 * 1024) {
    // Each entry is counted as width × height × 4 bytes, matching the ARGB_8888 decode, so the 12
    // MiB maxSize acts as a byte budget; for example a 90×90 icon costs 32,400. The product is
    // computed in Long and clamped so that a very large bitmap cannot overflow Int.
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        (value.width.toLong() * value.height * 4L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

/**
 * Coil-loaded images get a separate 24 MiB budget with the same byte rule, so a burst of
 * thumbnails can only evict other async images and never the decoded resource icons.
 */
private val stockAsyncBitmapCache = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        (value.width.toLong() * value.height * 4L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

// 每个缓存键一把锁，避免同一资源被并发重复解码
private val stockResourceDecodeLocks = ConcurrentHashMap<String, Any>()

/**
 * The ids warmed by preloadStockItemResources. Ids missing from the when in
 * stockResourceTargetSize, such as the overlay tip icons, fall back to the 60×60 dp default
 * sampling target.
 */
private val stockItemResourceIds = intArrayOf(
    R.drawable.audio_play,
    R.drawable.tag_lt,
    R.drawable.tag_rt,
    R.drawable.tag_lb,
    R.drawable.closed_acct,
    R.drawable.report_tip,
    R.drawable.reported,
    R.drawable.toggle_gray,
    R.drawable.toggle_red,
    R.drawable.pifa,
    R.drawable.lingshou,
    R.drawable.floor_price,
    R.drawable.fp_icon,
    R.drawable.biaojia,
    R.drawable.daizhengbei,
    R.drawable.zhengbeizhong,
    R.drawable.earnest_money,
    R.drawable.yuekan_status,
    R.drawable.yishou,
    R.drawable.alarm_tip,
    R.drawable.approval,
    R.drawable.approval2,
    R.drawable.uncleared_seal,
    R.drawable.churu_status1,
    R.drawable.churu_status2,
    R.drawable.churu_status3,
    R.drawable.churu_status4
)

/**
 * Decodes every listed id into the resource cache on Dispatchers.Default and suspends until the
 * whole list is done. Each id sits in its own runCatching, so a drawable that fails to decode is
 * skipped and the rest are still loaded.
 */
suspend fun preloadStockItemResources(context: Context) {
    // The cache key is built from this context's configuration, so a preloaded entry is reused
    // only by a displaying context that reports the same densityDpi and uiMode.
    val appContext = context.applicationContext
    withContext(Dispatchers.Default) {
        stockItemResourceIds.forEach { resId ->
            runCatching { loadStockResourceBitmap(appContext, resId) }
        }
    }
}

/**
 * The key has the form "id:densityDpi:uiMode". A density change or a UI-mode switch therefore
 * misses the cache and triggers a new decode, instead of reusing a bitmap that was sampled for a
 * different configuration.
 */
private fun stockResourceCacheKey(context: Context, resId: Int): String {
    val configuration = context.resources.configuration
    return "$resId:${configuration.densityDpi}:${configuration.uiMode}"
}

/**
 * Every read and write of the resource cache goes through synchronized on the cache instance
 * itself, so this lookup and the put in loadStockResourceBitmap never interleave.
 */
private fun getCachedStockResourceBitmap(cacheKey: String): ImageBitmap? =
    synchronized(stockResourceBitmapCache) { stockResourceBitmapCache.get(cacheKey) }

/**
 * Uses double-checked loading. First it checks the cache without a lock, then it takes a per-key
 * lock, then it checks again inside that lock. A thread that waited behind another decode of the
 * same key gets that thread's bitmap instead of decoding a second copy. Decode errors propagate to
 * the caller.
 */
private fun loadStockResourceBitmap(context: Context, resId: Int): ImageBitmap {
    val cacheKey = stockResourceCacheKey(context, resId)
    getCachedStockResourceBitmap(cacheKey)?.let { return it }
    // On a ConcurrentMap, Kotlin's getOrPut goes through putIfAbsent, so concurrent callers for
    // the same key end up sharing one lock object.
    val lock = stockResourceDecodeLocks.getOrPut(cacheKey) { Any() }
    try {
        return synchronized(lock) {
            getCachedStockResourceBitmap(cacheKey)
                ?: decodeStockResourceBitmap(context, resId).also { bitmap ->
                    synchronized(stockResourceBitmapCache) { stockResourceBitmapCache.put(cacheKey, bitmap) }
                }
        }
    } finally {
        // The two-argument remove deletes the entry only while it still maps to this lock. Lock
        // objects are therefore dropped after each load, and the map does not keep one entry for
        // every key ever decoded.
        stockResourceDecodeLocks.remove(cacheKey, lock)
    }
}

/**
 * Decodes in two passes. The first pass reads only the bounds. The second decodes the pixels at a
 * power-of-two inSampleSize, chosen against the on-screen pixel size from stockResourceTargetSize
 * multiplied by the display density.
 */
private fun decodeStockResourceBitmap(context: Context, resId: Int): ImageBitmap {
    val resources = context.resources
    val (widthDp, heightDp) = stockResourceTargetSize(resId)
    val density = resources.displayMetrics.density
    // Example: 30 dp at density 3.0 gives 90 px. The coerceAtLeast(1) keeps both targets positive,
    // so the sampling loop always has a real size to compare against.
    val targetWidth = (widthDp * density).toInt().coerceAtLeast(1)
    val targetHeight = (heightDp * density).toInt().coerceAtLeast(1)
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds set, decodeResource allocates no pixels and only fills outWidth and
    // outHeight in bounds.
    BitmapFactory.decodeResource(resources, resId, bounds)
    // 在不小于目标尺寸的前提下按 2 的倍数增大采样率
    var sampleSize = 1
    // The sample size doubles only while halving again would still leave both dimensions at or
    // above the target, so the decoded image is never smaller than its display size. Worked
    // example with 360×360 bounds and a 90×90 target: 180 ≥ 90 gives 2, 90 ≥ 90 gives 4, 45 < 90
    // stops, so it decodes at 4 and gets 90×90.
    while (bounds.outWidth / (sampleSize * 2) >= targetWidth &&
        bounds.outHeight / (sampleSize * 2) >= targetHeight
    ) {
        sampleSize *= 2
    }
    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
        // ARGB_8888 is 4 bytes per pixel, which is the figure both caches' sizeOf assume.
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    // When BitmapFactory returns null, requireNotNull throws IllegalArgumentException with the
    // resource id. preloadStockItemResources catches it through runCatching.
    val bitmap = requireNotNull(BitmapFactory.decodeResource(resources, resId, options)) {
        "Unable to decode stock resource $resId"
    }
    return bitmap.asImageBitmap()
}

// 各资源的显示尺寸（dp，宽 to 高）
private fun stockResourceTargetSize(resId: Int): Pair<Float, Float> = when (resId) {
    // These sizes roughly follow the .size(...) each icon is drawn at, for example closed_acct at
    // 16.dp and audio_play at 30.dp. Any id not matched here, such as the 64.dp tip overlay icons,
    // uses the 60×60 dp default.
    R.drawable.audio_play -> 30f to 30f
    R.drawable.tag_lt, R.drawable.tag_rt, R.drawable.tag_lb -> 28f to 28f
    R.drawable.closed_acct -> 16f to 16f
    R.drawable.report_tip -> 45f to 14f
    R.drawable.reported -> 33f to 14f
    R.drawable.toggle_gray, R.drawable.toggle_red -> 20f to 20f
    R.drawable.pifa, R.drawable.lingshou -> 23f to 23f
    R.drawable.floor_price -> 50f to 13f
    R.drawable.fp_icon -> 14f to 14f
    R.drawable.biaojia -> 25f to 13f
    R.drawable.churu_status1, R.drawable.churu_status2 -> 42f to 18f
    R.drawable.churu_status3, R.drawable.churu_status4 -> 62f to 18f
    else -> 60f to 60f
}

// 库存车辆大卡片：图片列、信息列、提示浮层、星级标签和提示图标
@Composable
fun StockItemBig(
    item: Bill = Bill(),
    selected: Boolean = false,
    memberRole: String = "成员",
    showChuru: Boolean = true,
    showChuruStatus: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // The remembered values below are keyed on the bill or on the specific fields they read, so
    // recomposition with the same bill skips the service calls.
    val bill = item
    // 使用 remember 缓存复杂计算结果
    val vinOrLicense = remember(bill) { bookBillItemService.getVinOrLicense(bill, true) }
    // Also keyed on memberRole, because getChengben receives the role as an input.
    val chengben = remember(bill, memberRole) { bookBillItemService.getChengben(bill, memberRole) }
    // Keyed only on carStar, which is the one field getStockStarCount reads. For example "7" gives
    // 5 and a non-numeric value gives 0, which hides the rating.
    val starCount = remember(bill.carStar) { getStockStarCount(bill) }

    // The pressed tint comes from collecting the interaction source, and indication = null turns
    // off the default ripple, so only the background color changes. The remember sits inside this
    // branch, so switching onClick between null and non-null discards the source and creates a new
    // one.
    val clickableModifier = if (onClick != null) {
        val interactionSource = remember { MutableInteractionSource() }
        val isPressed by interactionSource.collectIsPressedAsState()
        Modifier
            .fillMaxWidth()
            .background(
                if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    } else {
        Modifier.fillMaxWidth()
    }

    // The caller's modifier is applied first, and the full-width or click modifier is chained
    // after it with then.
    Box(
        modifier = modifier.then(clickableModifier),
        contentAlignment = Alignment.Center
    ) {
        // The Row holds the two columns. The overlay, stars and tip icon are later Box children,
        // so they are drawn above the Row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 左侧图片
            StockBigImageColumn(
                bill,
                vinOrLicense,
                memberRole
            )
            // 右侧信息文字
            StockBigInfoColumn(
                bill,
                selected,
                chengben,
                showChuru,
                showChuruStatus
            )

        }

        // 提示浮层
        StockBigTipsOverlay(bill)

        // 左上角星级标签
        if (starCount > 0) {
            // The layout modifier resets the minimum constraints to 0, so the stars measure at
            // their natural size even when the Box passes a minimum. They are then placed 10dp
            // right and 2dp down from the card's top-start corner.
            StockFastRate(
                starCount,
                Modifier
                    .align(Alignment.TopStart)
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                        // 不占用布局尺寸，只按偏移放置
                        layout(0, 0) {
                            placeable.place(10.dp.roundToPx(), 2.dp.roundToPx())
                        }
                    }
            )
        }

        // 提示图标
        val tipState = remember(bill) { bookBillItemService.getTip(bill) }
        // The tip icon is placed at a fixed 240dp by 37.5dp offset from the card's top-start
        // corner. Its position does not depend on how wide either column is.
        if (tipState.show) {
            StockAnyImage(
                tipState.icon,
                null,
                Modifier
                    .align(Alignment.TopStart)
                    .offset(240.dp, 37.5.dp)
                    .size(32.dp),
                ContentScale.Fit
            )
        }
    }
}

// Picks how a stock image is drawn: an integer resource that is a reminder GIF,
// another integer resource, or an async model.
@Composable
fun StockAnyImage(
    model: Any,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    // Any Int model is always treated as a drawable resource id and is never handed to Coil; every
    // other model type goes to StockAsyncImage.
    if (model is Int) {
        // The four ids matched by isStockReminderGif are handed to GifResourceImage. Every other
        // resource id goes through the cached bitmap decoder.
        if (isStockReminderGif(model)) GifResourceImage(
            resId = model,
            modifier = modifier,
            contentScale = contentScale
        ) else StockResourceImage(
            resId = model,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    } else StockAsyncImage(
        model = model,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale
    )
}

/**
 * Checks the id against four fixed ids. An id outside this set is decoded as a still bitmap by
 * StockResourceImage.
 */
private fun isStockReminderGif(resId: Int): Boolean {
    return resId == R.drawable.procedure_tip ||
        resId == R.drawable.annualinspection_tip ||
        resId == R.drawable.compulsoryinsurance_tip ||
        resId == R.drawable.saleperiod_tip
}

/**
 * Requests the image at 128×128 with hardware bitmaps disabled, so the result is a software Bitmap
 * that can be wrapped by asImageBitmap and kept in the cache. It returns null when the result is
 * not a SuccessResult or when the drawable is not a BitmapDrawable.
 */
private suspend fun loadStockAsyncBitmap(
    context: Context,
    data: Any?,
): ImageBitmap? {
    val request = ImageRequest.Builder(context)
        .data(data)
        .size(128, 128)
        .allowHardware(false)
        .crossfade(false)
        .build()
    // execute suspends in the calling coroutine. A failed load comes back as a non-success result,
    // which the safe cast turns into null.
    val result = Coil.imageLoader(context).execute(request)
    return (result as? SuccessResult)
        ?.drawable
        ?.let { drawable ->
            (drawable as? BitmapDrawable)?.bitmap?.asImageBitmap()
        }
}

/**
 * Scales the bitmap with the given ContentScale and centers it in the draw area. Fit example:
 * 128×64 in a 64×64 area scales by 0.5 to 64×32 with offsetY = 16. Crop example: the same bitmap
 * scales by 1, and offsetX = (64 − 128) / 2 = −32 centers the overflow.
 */
private fun drawStockAsyncBitmap(
    bitmap: ImageBitmap?,
    contentScale: ContentScale,
    drawScope: DrawScope,
) {
    if (bitmap == null) return
    val source = Size(bitmap.width.toFloat(), bitmap.height.toFloat())
    // computeScaleFactor returns a separate factor for each axis. They are equal for Fit and Crop,
    // and they differ for FillBounds, which stretches the image.
    val desired = contentScale.computeScaleFactor(source, drawScope.size)
    val scaledWidth = source.width * desired.scaleX
    val scaledHeight = source.height * desired.scaleY
    val offsetX = (drawScope.size.width - scaledWidth) * 0.5f
    val offsetY = (drawScope.size.height - scaledHeight) * 0.5f

    drawScope.translate(left = offsetX, top = offsetY) {
        drawImage(
            image = bitmap,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(bitmap.width, bitmap.height),
            dstSize = IntSize(scaledWidth.roundToInt(), scaledHeight.roundToInt()),
            filterQuality = FilterQuality.Low
        )
    }
}

/**
 * Draws a Coil-loaded 128×128 image without composing any child layout. The state starts from the
 * async cache, a LaunchedEffect fills it on a miss, and drawWithCache re-reads the state so the
 * drawing updates when the bitmap arrives. Its size comes only from the incoming minimum
 * constraints, so it needs a fixed size from its modifier, such as the 24×15 dp in
 * StockExternalPrice.
 */
@Composable
private fun StockAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current
    // The key includes "#128x128", so the same model loaded by StockCarThumbnail at another pixel
    // size is stored as a separate cache entry.
    val cacheKey = remember(model) {
        stockAsyncCacheKey(model, 128, 128)
    }
    // Both states are keyed on cacheKey, so a new model resets the bitmap and the failed flag
    // together.
    val bitmap = remember(cacheKey) {
        mutableStateOf(getCachedStockAsyncBitmap(cacheKey))
    }
    val failed = remember(cacheKey) {
        mutableStateOf(false)
    }
    // The effect stays in composition only while there is no bitmap and no recorded failure. Once
    // failed is true it is removed, and the model is not retried until cacheKey changes or the
    // card leaves composition and comes back.
    if (bitmap.value == null && !failed.value) {
        LaunchedEffect(context, model, cacheKey) {
            // The cache is checked again here because another card with the same key may have
            // filled it after this composition read it.
            val cached = getCachedStockAsyncBitmap(cacheKey)
            if (cached != null) {
                bitmap.value = cached
                failed.value = false
                return@LaunchedEffect
            }
            // Retry without the query string unless it is a video snapshot request
            val loaded = loadStockAsyncBitmap(
                context = context,
                data = model,
            ) ?: run {
                // Example: "pic.jpg?w=100" fails and is retried as "pic.jpg". URLs that contain
                // the video-process marker are not retried, and their null result stands.
                if (model is String && model.contains("?") && !model.contains("x-oss-process=video")) {
                    loadStockAsyncBitmap(context, model.substringBefore("?"))
                } else {
                    null
                }
            }
            // Only successful loads are cached. A failure is not cached, so a later composition
            // with the same key starts from a fresh failed = false and tries again.
            if (loaded != null) {
                putStockAsyncBitmap(cacheKey, loaded)
                bitmap.value = loaded
                failed.value = false
            } else {
                failed.value = true
            }
        }
    }
    Layout(
        modifier = modifier.drawWithCache {
            val frame = bitmap.value
            onDrawBehind {
                drawStockAsyncBitmap(
                    bitmap = frame,
                    contentScale = contentScale,
                    drawScope = this,
                )
            }
        },
        measurePolicy = remember {
            // Remembered without keys because it captures nothing. It reports the minimum
            // constraints as its size and places nothing.
            MeasurePolicy { _, constraints ->
                val width = if (constraints.hasFixedWidth) constraints.minWidth else constraints.minWidth
                val height = if (constraints.hasFixedHeight) constraints.minHeight else constraints.minHeight
                layout(width, height) {}
            }
        },
    )
}

// Shows a drawable resource as a bitmap, taken from the cache when present and
// otherwise decoded off the main thread.
@Composable
private fun StockResourceImage(
    resId: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    // The key is recomputed on every composition rather than remembered, so a configuration change
    // picks up a new key and a new decode.
    val context = LocalContext.current
    val cacheKey = stockResourceCacheKey(context, resId)
    // Starting from the cache lets an icon that is already decoded appear in the first frame,
    // without waiting for the effect.
    var bitmap by remember(cacheKey) {
        mutableStateOf(getCachedStockResourceBitmap(cacheKey))
    }
    // Only a miss does any work. The decode runs on Dispatchers.Default, and the result is
    // assigned back on the effect's own dispatcher, which triggers recomposition.
    LaunchedEffect(context, cacheKey, resId) {
        if (bitmap == null) {
            bitmap = withContext(Dispatchers.Default) {
                loadStockResourceBitmap(context, resId)
            }
        }
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Until the bitmap exists nothing is drawn, but the Box still takes its modifier size, so
        // the surrounding layout does not shift when the icon appears.
        bitmap?.let { loaded ->
            Image(
                bitmap = loaded,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale
            )
        }
    }
}

// Draws the bitmap center-cropped for ContentScale.Crop, otherwise fitted and centered.
private fun DrawScope.drawStockBitmap(
    bitmap: ImageBitmap?,
    contentScale: ContentScale
) {
    // Skips drawing when there is no bitmap or when the area has zero width or height. This also
    // avoids dividing by a zero height in targetRatio.
    if (bitmap == null || size.width <= 0f || size.height <= 0f) return
    val imageRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
    val targetRatio = size.width / size.height
    when (contentScale) {
        ContentScale.Crop -> {
            val srcWidth: Int
            val srcHeight: Int
            val srcX: Int
            val srcY: Int
            // For Crop, the side that is too long is trimmed and the middle part is kept. Example:
            // a 400×200 bitmap (ratio 2) into a 100×100 area (ratio 1) gives srcHeight 200,
            // srcWidth 200 and srcX 100, which is the central square.
            if (imageRatio > targetRatio) {
                srcHeight = bitmap.height
                srcWidth = (bitmap.height * targetRatio).roundToInt().coerceAtLeast(1)
                srcX = ((bitmap.width - srcWidth) / 2).coerceAtLeast(0)
                srcY = 0
            } else {
                srcWidth = bitmap.width
                srcHeight = (bitmap.width / targetRatio).roundToInt().coerceAtLeast(1)
                srcX = 0
                srcY = ((bitmap.height - srcHeight) / 2).coerceAtLeast(0)
            }
            drawImage(
                image = bitmap,
                srcOffset = IntOffset(srcX, srcY),
                srcSize = IntSize(srcWidth, srcHeight),
                dstOffset = IntOffset.Zero,
                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt())
            )
        }
        else -> {
            // Any ContentScale other than Crop is drawn as a centered fit along the limiting axis.
            // Example: 400×200 into 100×100 gives scale 0.25, so the image is 100×50 with dstY =
            // 25.
            val scale = if (imageRatio > targetRatio) {
                size.width / bitmap.width.toFloat()
            } else {
                size.height / bitmap.height.toFloat()
            }
            val dstWidth = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
            val dstHeight = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
            val dstX = ((size.width - dstWidth) / 2f).roundToInt()
            val dstY = ((size.height - dstHeight) / 2f).roundToInt()
            drawImage(
                image = bitmap,
                dstOffset = IntOffset(dstX, dstY),
                dstSize = IntSize(dstWidth, dstHeight)
            )
        }
    }
}

// Lays out the car picture with its corner tags, the sold label and the label list.
@Composable
private fun StockBigImageColumn(
    bill: Bill,
    vinResult: VinOrLicenseResult,
    userRole: String,
) {
    // Every value remembered below is keyed on the bill. The one exception is canShowHeche, which
    // is evaluated on every composition, so a change of userRole takes effect without keying any
    // remember on the role.
    val carFirstImg = remember(bill) { bookBillItemService.getCarFirstImg(bill, true) }
    val isShowHeCheInfoByRole = bookBillItemService.canShowHeche(bill, userRole)
    val carport = remember(bill) { bookBillItemService.getCarport(bill) }
    val customerSource = remember(bill) { bookBillItemService.getCustomerSource(bill) }
    val carChannel = remember(bill) { bookBillItemService.getCarChannel(bill) }
    val isRepeat = remember(bill) { bookBillItemService.isRepeatVin(bill) }
    // Keyed on the two fields passed to getLabels rather than on the whole bill. soldGuarantee
    // only contributes whether it is blank.
    val labels = remember(bill.carLabel, bill.soldGuarantee) {
        bookBillItemService.getLabels(bill.carLabel, bill.soldGuarantee.isNotBlank())
    }
    // The 86dp column width matches the thumbnail width, so the labels underneath line up with the
    // image edges.
    Column(
        modifier = Modifier
            .padding(start = 10.dp, top = 15.dp, bottom = 7.5.dp)
            .width(86.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Children are drawn in declaration order, so each later overlay covers the ones before
        // it. The 4dp clip on the Box rounds every overlay along with the thumbnail.
        Box(
            modifier = Modifier
                .size(width = 86.dp, height = 64.5.dp)
                .clip(RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.BottomStart,
        ) {
            StockCarThumbnail(src = carFirstImg, modifier = Modifier.fillMaxSize())
            // The offsets center the 30dp play icon in the 86×64.5 dp image: (86 − 30) / 2 = 28
            // and (64.5 − 30) / 2 = 17.25.
            if (bill.carVideo.isNotBlank()) {
                StockAnyImage(model = R.drawable.audio_play,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopStart).offset(x = 28.dp, y = 17.25.dp).size(30.dp)
                )
            }
            // Requires both the bill flag and the role check. The strip is 13dp wide, spans the
            // full image height, and stacks its four characters vertically at 10sp each.
            if (bill.hecheStatus && isShowHeCheInfoByRole) {
                Column(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .size(13.dp, 64.5.dp)
                        .clip(RoundedCornerShape(topStart = 4.dp, bottomStart = 4.dp))
                        .background(Color(0xFF00A9C4)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    listOf("临", "时","合", "车").forEach { char ->
                        StockFastText(
                            text = char,
                            fontSize = 10f,
                            color = Color.White,
                            modifier = Modifier.fillMaxWidth(),
                            ellipsize = true,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            // ── 车位：图片顶部标签 ──
            if (bill.carport.isNotBlank()) {
                // Whether the bar appears depends on the raw bill.carport field, but the text
                // shown comes from the remembered getCarport result.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .size(width = 86.dp, height = 13.dp)
                        .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                        .background(colorResource(R.color.color_606060)),
                    contentAlignment = Alignment.Center,
                ) {
                    StockFastText(
                        text = carport,
                        fontSize = 11f,
                        color = Color.White,
                        modifier = Modifier.fillMaxWidth(),
                        ellipsize = true,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // ── 贷：右上角三角 ──
            if (bill.loans) {
                // Each triangle tag gets its icon aligned to a corner and its text aligned to the
                // same corner with small padding, so the text sits inside the triangle.
                StockTriangleTag(
                    icon = R.drawable.tag_rt,
                    text = "贷",
                    modifier = Modifier.align(Alignment.TopEnd),
                    textModifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 2.dp, end = 4.dp),
                )
            }
            // ── 来源：左上角三角 ──
            if (customerSource.isNotBlank()) {
                StockTriangleTag(
                    icon = R.drawable.tag_lt,
                    text = customerSource,
                    modifier = Modifier.align(Alignment.TopStart),
                    textModifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 3.dp, top = 2.dp),
                )
            }
            // The bottom bar turns red when isRepeatVin is true and stays gray otherwise.
            if(vinResult.show1){
                // ── VIN1：左下角 ──
                val text1Bg = if (isRepeat) Color(0xFFC40000) else colorResource(R.color.color_606060)
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .size(86.dp, 13.dp)
                        .clip(RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp))
                        .background(text1Bg),
                    contentAlignment = Alignment.Center,
                ) {
                    StockFastText(
                        text = vinResult.val1,
                        fontSize = 10f,
                        color = Color.White,
                        modifier = Modifier.fillMaxWidth(),
                        ellipsize = true,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // ── 渠道：左下角三角（在 val1 之上）──
            if (!carChannel.isNullOrBlank()) {
                StockTriangleTag(
                    icon = R.drawable.tag_lb,
                    text = carChannel,
                    modifier = Modifier.align(Alignment.BottomStart),
                    textModifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 3.dp, bottom = 2.dp),
                )
            }
        }
        // The text stack below the image uses the same 86dp width.
        Column(
            modifier = Modifier.width(86.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (vinResult.show2) {
                StockFastText(
                    text = vinResult.val2,
                    fontSize = 10f,
                    color = colorResource(R.color.color_606060),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.5.dp),
                    ellipsize = true,
                    textAlign = TextAlign.Center,
                )
            }
            // The top padding is 2.5dp when this label directly follows the val2 line and 5dp
            // otherwise. Labels use the same rule, so only the first label, and only when
            // soldGuarantee is blank and val2 is shown, gets 2.5dp. For example, with show2 true
            // and no guarantee, the labels are spaced 2.5, 5, 5.
            if (bill.soldGuarantee.isNotBlank()) {
                StockSmallLabel(
                    bill.soldGuarantee,
                    Color(0xFFC40000),
                    top = if (vinResult.show2) 2.5.dp else 5.dp,
                )
            }
            // ── 车辆标签列表 ──
            labels.forEachIndexed { index, label ->
                StockSmallLabel(
                    label,
                    Color(0xFF0027A9),
                    top =  if (index == 0 && bill.soldGuarantee.isBlank() && vinResult.show2) 2.5.dp else 5.dp,
                )
            }
        }
    }
}

@Composable
private fun StockBigInfoColumn(
    bill: Bill,
    selected: Boolean,
    display: MoneyDisplay,
    showChuru: Boolean,
    showChuruStatus: Boolean,
) {
    // The rows are stacked in a fixed order. The invoice and overview rows return early when their
    // text is blank, so they take up no height.
    Column(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp, top = 15.dp, bottom = 8.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        StockBigTitleRow(bill, showChuru, showChuruStatus)
        // The selected flag is passed where the row parameters are named hidePrice and
        // isSelectEnabled. When it is true, the listing, floor and cost price lines are
        // suppressed, but assessment values still show.
        StockBigInfo1Row(bill, selected)
        StockBigInfo2Row(bill, selected, display)
        StockBigDateRow(bill, selected, display)
        StockBigDaysRow(bill)
        StockBigKaipiaoRow(bill)
        StockBigOverviewRow(bill)
    }
}

@Composable
private fun StockBigTitleRow(bill: Bill, showChuru: Boolean, showChuruStatus: Boolean) {
    val title = remember(bill) {
        bookBillItemService.getCarSystemTitle(bill)
    }

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // The Row holds the icons and the title. The in/out badge is a separate Box child, so it
        // can overlap the title without taking any Row space.
        Row(
            modifier = Modifier.fillMaxWidth().offset(y = 1.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 账目已关闭。
            if (bill.closed) {
                StockAnyImage(
                    R.drawable.closed_acct,
                    modifier = Modifier
                        .padding(end = 5.dp)
                        .size(16.dp)
                )
            }

            // A detection report id takes precedence over the detected flag, so at most one of the
            // two badges appears.
            if (bill.detectionReportId != 0L) { // 有检测报告
                StockAnyImage(
                    R.drawable.report_tip,
                    modifier = Modifier
                        .padding(end = 5.dp)
                        .size(width = 45.dp, height = 13.5.dp)
                )
            } else if (bill.detected) { // 已检测
                StockAnyImage(
                    R.drawable.reported,
                    modifier = Modifier
                        .padding(end = 5.dp)
                        .size(width = 32.5.dp, height = 13.5.dp)
                )
            }
            // The weight gives the title whatever width the icons leave.
            StockFastText(
                title,
                fontSize = 14f,
                color = colorResource(R.color.color_272727),
                modifier = Modifier.weight(1f),
                bold = true
            )
        }

        // 出入库状态徽标。
        if (bookBillItemService.shouldShowChuru(showChuru) && showChuruStatus && bill.churuStatus != 0) {
            // getChuruStatus may return null, and then no badge is drawn. Because the layout
            // reports zero size at TopEnd and places the child at −width, the badge's right edge
            // meets the row's end and it sits over the title.
            bookBillItemService.getChuruStatus(bill.churuStatus)?.let { churuStatus ->
                StockAnyImage(
                    churuStatus.icon, null,
                    modifier = Modifier.align(Alignment.TopEnd).layout { measurable, constraints ->
                        // 测量子元素，不限制最小宽高（让它自然大小）
                        val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                        // 关键：布局宽高设为 0，相当于“透明占位”
                        layout(0, 0) {
                            // 把子元素向左移出自己的“盒子”，并向上偏移 1.5dp
                            placeable.place(-placeable.width, -1.5.dp.roundToPx())
                        }
                    }.size(width = churuStatus.width.dp, height = churuStatus.height.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

// Big info rows of a stock item: load their text parts and pick which price line to show.
@Composable
private fun StockBigInfo1Row(
    bill: Bill,
    hidePrice: Boolean,
) {
    // Each when branch in this row and in Info2 is chosen in order. An assessed bill shows its
    // assessment value even when the price is hidden, and a hidden price with no assessment leaves
    // the right side empty.
    val infos1 = remember(bill) {
        bookBillItemService.getInfos1List(bill)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.5.dp).height(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StockTextPartsRow(infos1, Modifier.weight(1f))
        when {
            bill.assessStatus != 0 -> {
                // A blank estPrice is shown as "0" followed by the 万 unit, rather than as an empty
                // amount.
                val estPrice = if (bill.estPrice.isBlank()) "0" else bill.estPrice
                StockMoneyText(
                    label = "预估售价",
                    value = "${estPrice}万",
                    labelSize = 11f,
                    valueSize = 11f,
                    color = Color(0xFFC40000),
                )
            }

            !hidePrice && bill.externalBiddingPrice.isNotBlank() -> {
                val price =
                    if (bill.externalBiddingPrice == "-1") "面议" else "${bill.externalBiddingPrice}万"
                StockExternalPrice(bill, price)
            }

            // Reached only when the price is not hidden and no external price is set, so the red
            // unpriced notice appears instead.
            !hidePrice -> {
                StockPriceLabelText(
                    text = "未标价不同步店铺",
                    size = 11f,
                    color = Color(0xFFC40000),
                )
            }
        }
    }
}

@Composable
private fun StockBigInfo2Row(
    bill: Bill,
    hidePrice: Boolean,
    costDisplay: MoneyDisplay,
) {
    // The info parts fill the left side and the right side follows the same assessed-first order
    // as the row above.
    val infos = remember(bill) { bookBillItemService.getInfosList(bill) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 5.dp).height(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StockTextPartsRow(infos, Modifier.weight(1f))
        when {
            bill.assessStatus != 0 -> {
                StockMoneyText(
                    label = "整备费用",
                    value = "${bill.serviceCosts}元",
                    labelSize = 11f,
                    valueSize = 11f,
                    color = Color(0xFF279F45),
                )
            }

            !hidePrice -> {
                // Staff price wins over the floor price; with neither, fall back to the cost line.
                val info = when {
                    bill.staffMoney.isNotBlank() -> "账本底价" to bill.staffMoney
                    bill.floorPrice.isNotBlank() -> "店铺底价" to bill.floorPrice
                    else -> null
                }
                val titleColor = colorResource(R.color.color_606060)
                if (info != null) {
                    StockMoneyText(
                        label = info.first,
                        value = "${info.second}万",
                        labelSize = 13f,
                        valueSize = 13f,
                        color = titleColor,
                    )
                } else if (costDisplay.money.name != "--") {
                    StockCostText(costDisplay)
                }
            }
        }
    }
}

@Composable
private fun StockBigDateRow(
    item: Bill,
    isSelectEnabled: Boolean,
    previewCostDisplay: MoneyDisplay
) {
    // Remembered on the item only, so the person text is fixed for a given bill.
    val sellBiller = remember(item) { getBookBillItemService().getGetcarPerson(item, 10) }
    val dateText: String
    val foot: String
    // Assessment takes precedence over exit, which takes precedence over the default case. The
    // date comes from the matching field, cut to the part before its first space.
    when {
        item.assessStatus != 0 -> {
            dateText = item.assessDate.datePart() + " " + sellBiller
            foot = "评估"
        }
        item.exitStatus != 0 -> {
            dateText = item.exitDate.datePart() + " " + sellBiller
            foot = "退库"
        }
        else -> {
            // The short label depends only on billType.
            foot = if (item.billType == "新车") "入" else "收"
            dateText = item.getCarDate.datePart() + " " + sellBiller
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .height(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        StockTextPartsRow(
            listOf(foot, dateText),
            modifier = Modifier.weight(1f)
        )
        // Complements StockBigInfo2Row. When the price is visible and the bill is not assessed,
        // the cost line appears here only if a staff or floor price occupied that row, so it is
        // shown on at most one row.
        if (item.assessStatus != 0) {
            StockMoneyText(
                "评估收价",
                (item.assessPrice.ifBlank { "0" }) + "万",
                11f,
                11f,
                Color(0xFF279F45)
            )
        } else if (!isSelectEnabled && stockHasBottomPrice(item) && previewCostDisplay.money.name != "--") {
            StockCostText(previewCostDisplay)
        }
    }
}

/**
 * True when either bottom-price field is non-blank, which is the same test StockBigInfo2Row uses
 * to pick its price line.
 */
private fun stockHasBottomPrice(item: Bill): Boolean = item.staffMoney.isNotBlank() || item.floorPrice.isNotBlank()

@Composable
private fun StockBigDaysRow(item: Bill) {
    val mainColor = colorResource(R.color.color_606060)
    val accentColor = Color(0xFFC40000)
    // Builds mixed-size segments. For example, a stock age of 30 days with carStatusDays "5"
    // renders 库龄, 30, 天 and then the " (含整备", "5", "天)" group. The count is larger and red.
    val segments = buildList {
        add(
            StockFastTextSegment(
                text = if (item.assessStatus != 0) "评估" else "库龄",
                fontSize = 12f,
                color = mainColor
            )
        )
        add(
            StockFastTextSegment(
                text = (if (item.assessStatus != 0) item.assessDays else item.stockDays).toString(),
                fontSize = 13f,
                color = accentColor
            )
        )
        add(StockFastTextSegment(text = "天", fontSize = 12f, color = mainColor))
        if (item.carStatusDays.isNotBlank()) {
            add(StockFastTextSegment(text = " (含整备", fontSize = 10f, color = mainColor))
            add(StockFastTextSegment(text = item.carStatusDays, fontSize = 10f, color = accentColor))
            add(StockFastTextSegment(text = "天)", fontSize = 10f, color = mainColor))
        }
    }
    StockFastSegments(
        segments = segments,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        bold = true
    )
}

@Composable
private fun StockBigKaipiaoRow(item: Bill) {
    // When there is no invoice text the row is omitted entirely.
    if (item.kaipiao.isBlank()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This icon is loaded through painterResource rather than the bitmap cache.
        Image(
            painter = painterResource(R.drawable.fp_icon),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 5.dp)
                .size(14.dp)
        )
        StockFastText(
            text = item.kaipiao,
            fontSize = 12f,
            color = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun StockBigOverviewRow(bill: Bill) {
    // A blank overview removes the row entirely.
    if (bill.overview.isBlank()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(18.dp)
            .padding(top = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        StockFastText(
            text = bill.overview,
            fontSize = 12f,
            color = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun BoxScope.StockBigTipsOverlay(bill: Bill) {
    // The row is centered over the whole card. Each shown icon takes 64dp plus 10dp of padding,
    // and several can appear side by side.
    Row(
        modifier = Modifier.align(Alignment.Center),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each check is independent. carStatus and depositLabel can each match only one value, but
        // the alarm, approval and unpaid-money icons can all add to them.
        if (bill.carStatus == "待整备") StockTipIcon(R.drawable.daizhengbei)
        if (bill.carStatus == "整备中") StockTipIcon(R.drawable.zhengbeizhong)
        if (bill.depositLabel == "标记已定") StockTipIcon(R.drawable.earnest_money)
        if (bill.depositLabel == "约看") StockTipIcon(R.drawable.yuekan_status)
        if (bill.depositLabel == "已售") StockTipIcon(R.drawable.yishou)
        if (bill.alarm) StockTipIcon(R.drawable.alarm_tip)
        if (bill.approval == "待审批") StockTipIcon(R.drawable.approval)
        if (bill.approval == "待复核") StockTipIcon(R.drawable.approval2)
        // The seal appears when either amount is positive. Zero or negative amounts show nothing.
        if (bill.unpaidMoney > 0 || bill.uncollectedMoney > 0) StockTipIcon(R.drawable.uncleared_seal)
    }
}

@Composable
private fun StockTipIcon(icon: Int) {
    StockAnyImage(
        model = icon,
        contentDescription = null,
        modifier = Modifier
            .padding(start = 5.dp, end = 5.dp)
            .size(64.dp)
    )
}

/**
 * BillItemSepLine goes between consecutive parts and never after the last one. The last part gets
 * the weight and fills the remaining width, for example "a | b | c" with c stretched. An empty
 * list renders an empty Row.
 */
@Composable
private fun StockTextPartsRow(
    parts: List<String>,
    modifier: Modifier = Modifier
) {
    val textColor = colorResource(R.color.color_8B8B8B)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        parts.forEachIndexed { index, item ->
            StockFastText(
                text = item,
                fontSize = 12f,
                color = textColor,
                modifier = if (index == parts.lastIndex) Modifier.weight(1f) else Modifier
            )
            if (index < parts.lastIndex) BillItemSepLine()
        }
    }
}

@Composable
private fun StockExternalPrice(
    bill: Bill,
    priceText: String
) {
    // Keyed on priceType alone, which is the only input getPriceImg takes.
    val info = remember(bill.priceType) {
        getBookBillItemService().getPriceImg(bill.priceType)
    }
    // Only the "priceimg" class draws the returned url as a 24×15 dp image in front of the amount.
    // Any other class falls back to the labeled money text.
    if (info.className == "priceimg") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StockAnyImage(
                info.url,
                null,
                Modifier
                    .padding(end = 5.dp)
                    .size(24.dp, 15.dp),
                ContentScale.Fit
            )
            StockAmountText(priceText, 13f, Color(0xFFC40000))
        }
    } else {
        StockMoneyText("标价", priceText, 13f, 13f, Color(0xFFC40000))
    }
}

@Composable
private fun StockPriceLabelText(text: String, size: Float, color: Color, modifier: Modifier = Modifier) {
    StockFastText(text = text, fontSize = size, color = color, modifier = modifier, ellipsize = true)
}

/**
 * Amounts are not bold and may shrink to fit instead of only being ellipsized.
 */
@Composable
private fun StockAmountText(text: String, size: Float, color: Color, modifier: Modifier = Modifier) {
    StockFastText(
        text = text,
        fontSize = size,
        color = color,
        modifier = modifier,
        ellipsize = true,
        bold = false,
        autoShrink = true
    )
}

/**
 * The label and value share one color and appear as two segments, with a gap of spacing.value
 * before the value. For example, 3.dp becomes a gap of 3f.
 */
@Composable
private fun StockMoneyText(
    label: String,
    value: String,
    labelSize: Float,
    valueSize: Float,
    color: Color,
    spacing: Dp = 3.dp
) {
    // Drawn bold with autoShrink on, so long values shrink before they are cut.
    StockFastSegments(
        segments = listOf(
            StockFastTextSegment(label, labelSize, color),
            StockFastTextSegment(value, valueSize, color, gapBeforeDp = spacing.value)
        ),
        bold = true,
        autoShrink = true
    )
}

@Composable
private fun StockCostText(result: MoneyDisplay) {
    // The color string comes from MoneyDisplay and goes through colorFromHex. A malformed value
    // becomes Color.Unspecified.
    val color = colorFromHex(result.color)
    StockMoneyText("${result.text}", "${result.money.name}元", 13f, 13f, color)
}

/**
 * Fixed 86×15 dp chips on a light background, so every label in the image column has the same
 * shape.
 */
@Composable
private fun StockSmallLabel(text: String, textColor: Color, top: Dp) {
    Box(
        modifier = Modifier
            .padding(top = top)
            .size(86.dp, 15.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        StockFastText(
            text = text,
            fontSize = 10f,
            color = textColor,
            modifier = Modifier.fillMaxWidth(),
            ellipsize = true,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun StockFastRate(
    value: Int,
    modifier: Modifier = Modifier
) {
    // Passes 11.dp.value, which is the plain float 11f.
    FastStarRate(value, modifier, 11.dp.value)
}

// Loads the car image off the main thread, caches the decoded bitmap and draws it over a grey background.
@Composable
fun StockCarThumbnail(
    src: Any,
    width: Dp = 86.dp,
    height: Dp = 64.5.dp,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Pixel sizes put the device density into both the request size and the key. At density 3.0,
    // 86dp becomes 258 and 64.5dp becomes 194, since 193.5 rounds up.
    val widthPx = with(density) { width.roundToPx() }
    val heightPx = with(density) { height.roundToPx() }
    val cacheKey = remember(src, widthPx, heightPx) {
        stockAsyncCacheKey(src, widthPx, heightPx)
    }
    // Both states are keyed on cacheKey, so a new src or size starts from the cache and clears any
    // earlier failure.
    var bitmap by remember(cacheKey) { mutableStateOf(getCachedStockAsyncBitmap(cacheKey)) }
    var failed by remember(cacheKey) { mutableStateOf(false) }

    // The effect runs only while there is nothing to show and no recorded failure, the same
    // lifecycle as StockAsyncImage.
    if (bitmap == null && !failed) {
        LaunchedEffect(context, src, widthPx, heightPx, cacheKey) {
            // Requests at the exact pixel size with Scale.FILL and software bitmaps. Any
            // non-success result or non-BitmapDrawable yields null.
            suspend fun load(data: Any): ImageBitmap? {
                val request = ImageRequest.Builder(context)
                    .data(data)
                    .size(widthPx, heightPx)
                    .scale(Scale.FILL)
                    .allowHardware(false)
                    .crossfade(false)
                    .build()
                val image = Coil.imageLoader(context).execute(request)
                val drawable = (image as? SuccessResult)?.drawable as? BitmapDrawable
                return drawable?.bitmap?.asImageBitmap()
            }

            // The cache is checked again here because another thumbnail with the same key may have
            // loaded it since this composition ran.
            val cachedBitmap = getCachedStockAsyncBitmap(cacheKey)
            if (cachedBitmap != null) {
                bitmap = cachedBitmap
                failed = false
                return@LaunchedEffect
            }

            // The query-stripped retry happens only after a null result from a String that has a
            // query and lacks the video marker.
            var loaded = load(src)
            if (
                loaded == null &&
                src is String &&
                src.contains("?") &&
                !src.contains("x-oss-process=video")
            ) {
                // OSS 图片缩略参数失败时，退回原始地址。
                loaded = load(src.substringBefore("?"))
            }
            if (loaded != null) {
                // 缓存已解码图片以便复用。
                putStockAsyncBitmap(cacheKey, loaded)
                bitmap = loaded
                failed = false
            } else {
                failed = true
            }
        }
    }

    Layout(
        content = {},
        modifier = modifier
            .background(
                colorResource(R.color.color_F0F0F0)
            )
            .drawWithCache {
                // The whole bitmap is stretched to the draw area with sizes truncated to Int. The
                // aspect ratio is kept only as far as the loaded bitmap already matches the area.
                // The width and height parameters affect only the request and the key, not the
                // layout size.
                onDrawBehind {
                    bitmap?.let { image ->
                        drawImage(
                            image = image,
                            dstSize = IntSize(size.width.toInt(), size.height.toInt())
                        )
                    }
                }
            },
        measurePolicy = { _, constraints ->
            val layoutWidth = constraints.constrainWidth(constraints.minWidth)
            val layoutHeight = constraints.constrainHeight(constraints.minHeight)
            layout(layoutWidth, layoutHeight) {}
        }
    )
}

// Draws the bitmap center-cropped so that it fills the whole draw area.
private fun buildThumbnailDrawResult(
    imageBitmap: MutableState<ImageBitmap?>,
    cacheDrawScope: CacheDrawScope
): DrawResult {
    // The state is read in the cache scope rather than inside onDrawBehind, so when this is called
    // from drawWithCache, a new bitmap rebuilds the cached draw.
    val bitmap = imageBitmap.value
    return cacheDrawScope.onDrawBehind {
        if (bitmap != null && size.width > 0f && size.height > 0f) {
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            val imageRatio = bitmapWidth.toFloat() / bitmapHeight.toFloat()
            val targetRatio = size.width / size.height
            val intrinsicSize: IntSize
            val srcOffset: IntOffset

            // Center-crop math. Example: a 258×194 bitmap (ratio about 1.33) into a square area
            // gives cropWidth 194 and cropX 32, keeping the middle 194×194.
            if (imageRatio > targetRatio) {
                val cropWidth = (bitmapHeight * targetRatio).roundToInt().coerceAtLeast(1)
                val cropX = ((bitmapWidth - cropWidth) / 2).coerceAtLeast(0)
                srcOffset = IntOffset(cropX, 0)
                intrinsicSize = IntSize(cropWidth, bitmapHeight)
            } else {
                val cropHeight = (bitmapWidth / targetRatio).roundToInt().coerceAtLeast(1)
                val cropY = ((bitmapHeight - cropHeight) / 2).coerceAtLeast(0)
                srcOffset = IntOffset(0, cropY)
                intrinsicSize = IntSize(bitmapWidth, cropHeight)
            }

            drawImage(
                image = bitmap,
                srcOffset = srcOffset,
                srcSize = intrinsicSize,
                dstOffset = IntOffset.Zero,
                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                alpha = 1f,
                colorFilter = null,
                blendMode = DrawScope.DefaultBlendMode
            )
        }
    }
}

/**
 * The format is "<model>#<w>x<h>", using the model's toString. Two models that print identically
 * therefore share one cache entry.
 */
private fun stockAsyncCacheKey(
    model: Any?,
    targetWidthPx: Int,
    targetHeightPx: Int
): String = "$model#${targetWidthPx}x$targetHeightPx"

/**
 * Reads under the same monitor that putStockAsyncBitmap writes under.
 */
private fun getCachedStockAsyncBitmap(cacheKey: String): ImageBitmap? =
    synchronized(stockAsyncBitmapCache) { stockAsyncBitmapCache[cacheKey] }

/**
 * LruCache evicts the least recently used entries once the summed sizes pass 24 MiB. A 258×194
 * thumbnail costs 200,208 bytes, so about 125 of them fit.
 */
private fun putStockAsyncBitmap(cacheKey: String, image: ImageBitmap) {
    synchronized(stockAsyncBitmapCache) {
        stockAsyncBitmapCache.put(cacheKey, image)
    }
}

/**
 * Example: "3" gives 3, "9" is clamped to 5, "-1" becomes 0, and blank or non-numeric text gives
 * 0.
 */
private fun getStockStarCount(item: Bill): Int = item.carStar.toIntOrNull()?.coerceIn(0, 5) ?: 0

/**
 * Keeps the text before the first space. A string with no space is returned whole, and an empty
 * string stays empty.
 */
private fun String.datePart(): String = split(" ").firstOrNull().orEmpty()

// Parses "RRGGBB" (opaque) or "AARRGGBB"; anything else yields Color.Unspecified.
private fun colorFromHex(value: String): Color {
    // A leading "#" and surrounding spaces are removed first, so "#FF8800" and "FF8800" parse the
    // same way.
    val normalized = value.trim().removePrefix("#")
    // Non-hex text returns Color.Unspecified before the length is checked.
    val argbValue = normalized.toLongOrNull(16) ?: return Color.Unspecified
    return when (normalized.length) {
        // Six digits are treated as RRGGBB, and OR-ing in 0xFF000000 forces full alpha. For
        // example, FF8800 becomes the opaque 0xFFFF8800.
        6 -> Color(argbValue or 0xFF000000)
        // Eight digits are taken as AARRGGBB exactly as written.
        8 -> Color(argbValue)
        else -> Color.Unspecified
    }
}
