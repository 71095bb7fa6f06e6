/*
 * Renders a sold-vehicle bill as a Compose card: a fixed-width thumbnail column with overlaid
 * tags, a column of text rows, and overlays for profit status, star rating and tip icons. Drawable
 * icons go through a process-wide LRU cache keyed by resource id, density and UI mode, and are
 * decoded with BitmapFactory at a sampled size. Remote images go through Coil into a second LRU
 * cache keyed by model and pixel size. A cache miss starts a LaunchedEffect that writes the result
 * into mutable state, which redraws the image. Text is painted straight onto the native canvas
 * with TextPaint, and SoldFastText and SoldFastSegments measure it and shrink or ellipsize it
 * themselves.
 */
package cn.valrorio.common.components

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import cn.valrorio.common.R
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService
import cn.valrorio.common.services.TipResult
import cn.valrorio.common.services.VinOrLicenseResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlin.math.roundToInt
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.drawscope.DrawScope
import android.graphics.drawable.BitmapDrawable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import coil.Coil
import coil.size.Scale
import kotlin.ranges.coerceAtLeast
import androidx.compose.ui.draw.clip
import cn.valrorio.common.services.getBookBillItemService
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.BoxScope
import cn.valrorio.common.services.CommonProfitDisplay
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import cn.valrorio.common.services.getDisplayService
import kotlin.math.ceil
import cn.valrorio.common.models.MoneyInfo

/**
 * LRU cache for decoded drawable icons with a 12 MiB budget. sizeOf charges 4 bytes per pixel,
 * matching the ARGB_8888 decode, so a 256×256 icon costs 262,144 of the 12,582,912 units. Every
 * read and write in this file goes through a synchronized block on the cache object.
 */
private val soldResourceBitmapCache = object : LruCache<String, ImageBitmap>(12 * 1024 * 1024) {
    // Multiplying as Long and clamping to Int.MAX_VALUE stops a very large bitmap from overflowing
    // the Int size into a negative cost.
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        (value.width.toLong() * value.height * 4).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

/**
 * Second LRU cache, 24 MiB at the same per-pixel cost, holding Coil-loaded bitmaps for
 * SoldAsyncImage and SoldCarThumbnail. Their keys have different shapes: the hash-based key holds
 * only digits and colons, and the string-based key always holds a '#'. Because of this, entries
 * from the two never collide.
 */
private val soldAsyncBitmapCache = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        (value.width.toLong() * value.height * 4).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

// One lock object per cache key, so concurrent callers decode each resource only once.
private val soldResourceDecodeLocks = ConcurrentHashMap<String, Any>()

/**
 * Drawables warmed by preloadSoldItemResources. Ids that soldResourceTargetSize does not list,
 * such as earnest_money or the approval seals, are decoded against its 60×60 dp default.
 */
private val soldItemResourceIds = intArrayOf(
    R.drawable.audio_play,
    R.drawable.tag_lt,
    R.drawable.tag_rt,
    R.drawable.tag_lb,
    R.drawable.closed_acct,
    R.drawable.report_tip,
    R.drawable.reported,
    R.drawable.fp_icon,
    R.drawable.profit_status3,
    R.drawable.profit_status4,
    R.drawable.profit_status6,
    R.drawable.profit_status1,
    R.drawable.profit_status2,
    R.drawable.profit_status5,
    R.drawable.pifa,
    R.drawable.lingshou,
    R.drawable.toggle_gray,
    R.drawable.toggle_red,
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
    R.drawable.churu_status4,
)

/**
 * Warms the resource cache off the main thread so later lookups can hit without decoding, and
 * suspends until every id has been tried. Keys are built from the application context's
 * configuration. They serve a composable's lookups only when that composable's context reports the
 * same densityDpi and uiMode.
 */
suspend fun preloadSoldItemResources(context: Context) {
    val appContext = context.applicationContext
    // Decode on the default dispatcher; failures for single resources are ignored.
    withContext(Dispatchers.Default) {
        // Ids are decoded one after another. runCatching swallows the IllegalArgumentException
        // thrown for an undecodable resource, so one bad id does not stop the rest, and that id is
        // tried again on its next lookup.
        soldItemResourceIds.forEach { resId ->
            runCatching {
                loadSoldResourceBitmap(appContext, resId)
            }
        }
    }
}

/**
 * A density or night-mode change can change both the chosen drawable and its target pixels, so it
 * gets its own entry. For example, id 7 at densityDpi 480 and uiMode 33 gives "7:480:33".
 */
private fun soldResourceCacheKey(context: Context, @DrawableRes resId: Int): String {
    val config = context.resources.configuration
    return "$resId:${config.densityDpi}:${config.uiMode}"
}

/**
 * Returns null on a miss.
 */
private fun getCachedSoldResourceBitmap(cacheKey: String): ImageBitmap? =
    synchronized(soldResourceBitmapCache) {
        soldResourceBitmapCache.get(cacheKey)
    }

/**
 * Returns a cached bitmap, or decodes and caches one, blocking the calling thread for the decode.
 * It checks the cache without locking, then takes a lock object shared by all callers of the same
 * key and checks again. Threads racing on one icon therefore decode it once, while different icons
 * decode in parallel. A decode failure propagates to the caller and nothing is cached.
 */
internal fun loadSoldResourceBitmap(context: Context, @DrawableRes resId: Int): ImageBitmap {
    val key = soldResourceCacheKey(context, resId)
    getCachedSoldResourceBitmap(key)?.let { return it }
    // ConcurrentMap.getOrPut stores with putIfAbsent, so concurrent callers for one key end up
    // holding the same lock object.
    val lock = soldResourceDecodeLocks.getOrPut(key) { Any() }
    try {
        synchronized(lock) {
            // A thread that waited on the lock finds the bitmap its predecessor stored and returns
            // without decoding.
            getCachedSoldResourceBitmap(key)?.let { return it }
            val bitmap = decodeSoldResourceBitmap(context, resId)
            // The cache monitor is always taken inside the key lock, never the other way round, so
            // the two are never acquired in opposite orders.
            synchronized(soldResourceBitmapCache) {
                soldResourceBitmapCache.put(key, bitmap)
            }
            return bitmap
        }
    } finally {
        // The two-argument remove drops the entry only while it still maps to this lock, so the
        // lock map does not keep every key ever loaded. A caller arriving after removal makes a
        // fresh lock but then finds the cache filled.
        soldResourceDecodeLocks.remove(key, lock)
    }
}

/**
 * Decodes in two passes. The first reads only the image bounds. The second decodes with a
 * power-of-two sample size chosen so the result stays at least as large as the target size in
 * pixels.
 */
private fun decodeSoldResourceBitmap(context: Context, @DrawableRes resId: Int): ImageBitmap {
    val resources = context.resources
    val (targetWidth, targetHeight) = soldResourceTargetSize(resId)
    val density = resources.displayMetrics.density
    // Converts the dp target to pixels, so 30 dp at density 3.0 gives 90 px. Keeping the request
    // at 1 or more lets the loop below stop once the sample passes half the image.
    val requestedWidth = (targetWidth * density).toInt().coerceAtLeast(1)
    val requestedHeight = (targetHeight * density).toInt().coerceAtLeast(1)

    // With inJustDecodeBounds the call allocates no pixels and only fills outWidth and outHeight,
    // so its null return is ignored.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeResource(resources, resId, bounds)

    // The loop doubles the sample while the next halving would still cover both requested sides. A
    // 512×512 source asked for 90×90 goes to 2 (256), then 4 (128), and stops because 64 is below
    // 90, so it decodes at 128×128. A failed bounds pass leaves the sample at 1.
    var sampleSize = 1
    while (
        bounds.outWidth / (sampleSize * 2) >= requestedWidth &&
        bounds.outHeight / (sampleSize * 2) >= requestedHeight
    ) {
        sampleSize *= 2
    }

    // ARGB_8888 is the 4-bytes-per-pixel layout that the caches' sizeOf assumes.
    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    // A null decode becomes an exception. preloadSoldItemResources swallows it, while
    // loadSoldResourceBitmap passes it on to its caller.
    val bitmap = BitmapFactory.decodeResource(resources, resId, options)
        ?: throw IllegalArgumentException("Unable to decode sold resource $resId")
    return bitmap.asImageBitmap()
}

/**
 * Target sizes in dp, width to height, which decodeSoldResourceBitmap multiplies by the display
 * density. They are close to the sizes at which this file draws the icons; for example, audio_play
 * is drawn 30 dp square. Any id not listed gets 60×60.
 */
private fun soldResourceTargetSize(@DrawableRes resId: Int): Pair<Float, Float> =
    when (resId) {
        R.drawable.audio_play -> 30f to 30f
        R.drawable.tag_lt, R.drawable.tag_rt, R.drawable.tag_lb -> 28f to 28f
        R.drawable.closed_acct -> 16f to 16f
        R.drawable.report_tip -> 45f to 14f
        R.drawable.reported -> 33f to 14f
        R.drawable.fp_icon -> 14f to 14f
        R.drawable.churu_status1, R.drawable.churu_status2 -> 42f to 18f
        R.drawable.churu_status3, R.drawable.churu_status4 -> 62f to 18f
        R.drawable.profit_status3, R.drawable.profit_status4, R.drawable.profit_status6 ->
            16f to 47f
        R.drawable.profit_status1, R.drawable.profit_status2, R.drawable.profit_status5 ->
            16f to 40f
        R.drawable.pifa, R.drawable.lingshou -> 23f to 23f
        R.drawable.toggle_gray, R.drawable.toggle_red -> 20f to 20f
        else -> 60f to 60f
    }

// Sold-item card with its image, info, profit status, star rating and tip overlay.
@Composable
fun SoldItemBig(
    item: Bill = Bill(),
    selected: Boolean = false,
    memberRole: String = "成员",
    showChuru: Boolean = true,
    showChuruStatus: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // Recomputed only when a different Bill (by equality) arrives, so the VIN or plate text
    // feeding the thumbnail strips is not rebuilt on every recomposition.
    val vinOrLicenseResult: VinOrLicenseResult = remember(item) {
        bookBillItemService.getVinOrLicense(item, true)
    }

    // Keyed only on carStar because getSoldBigStarCount reads nothing else from the bill.
    val starCount = remember(item.carStar) {
        getSoldBigStarCount(item)
    }

    // Press feedback exists only when onClick is set. The interaction source reports presses, and
    // with indication null the pressed-colour background stands in for the default ripple.
    // Switching onClick between null and non-null drops the remembered source, since it lives
    // inside this branch.
    val backgroundModifier = if (onClick != null) {
        val interactionSource = remember { MutableInteractionSource() }
        val isPressed by interactionSource.collectIsPressedAsState()

        Modifier
            .fillMaxWidth()
            .background(
                if (isPressed) colorResource(id = R.color.color_pressed)
                else Color.Transparent
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    } else {
        Modifier.fillMaxWidth()
    }

    // The caller's modifier wraps the background and click handling, so any padding the caller
    // gives lies outside the pressed colour and the click area.
    Box(
        modifier = modifier.then(backgroundModifier),
        contentAlignment = Alignment.Center
    ) {
        // The thumbnail column keeps a fixed width on the left and the info column takes the rest.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // memberRole is passed as the third argument, which SoldBigImageColumn forwards to
            // canShowHeche.
            SoldBigImageColumn(
                item,
                vinOrLicenseResult,
                memberRole
            )
            
            SoldBigInfoColumn(
                item,
                selected,
                memberRole,
                showChuru,
                showChuruStatus
            )
        }

        // Box children draw in declaration order, so the profit status, tips row, star rating and
        // tip icon below all paint over the row.
        SoldBigProfitStatus(
            item,
            memberRole
        )

        // The BoxScope receiver is passed in so the helper can align its row to the card centre.
        SoldBigTipsOverlay(
            this,
            item
        )

        // Only ratings from 1 to 5 show, since getSoldBigStarCount clamps to 0..5 and 0 is skipped
        // here.
        if (starCount > 0) {
            SoldFastRate(
                starCount,
                Modifier
                    .align(Alignment.TopStart)
                    .layout { measurable, constraints ->
                        val updatedConstraints = constraints.copy(
                            minWidth = 0,
                            minHeight = 0
                        )
                        // Measuring with the minimums reset lets the rating keep its own size, and
                        // layout(0, 0) makes it take no space in the Box. It is then placed 10 dp
                        // right and 2 dp down from the top-left, which is 30 px and 6 px at
                        // density 3.
                        val placeable = measurable.measure(updatedConstraints)

                        layout(0, 0) {
                            placeable.place(
                                x = 10.dp.roundToPx(),
                                y = 2.dp.roundToPx()
                            )
                        }
                    }
            )
        }

        // Computed once per bill, like the other service results, and read only for the icon
        // below.
        val tipResult: TipResult = remember(item) {
            bookBillItemService.getTip(item)
        }

        if (tipResult.show) {
            // The icon sits at a fixed offset of 240 dp across and 37.5 dp down from the top-left,
            // as a 32 dp square, so its position does not follow the card's width.
            SoldAnyImage(
                tipResult.icon,
                null,
                Modifier
                    .align(Alignment.TopStart)
                    .offset(
                        x = 240.dp,
                        y = 37.5.dp,
                    )
                    .size(32.dp),
                ContentScale.Fit
            )
        }

    }
}


/**
 * Entry limit for the LinkedHashMap cache declared further down.
 */
private const val SOLD_ASYNC_IMAGE_BITMAP_CACHE_LIMIT = 96

/**
 * Routes an image model by type. An Int is a drawable id: one of the four reminder ids goes to
 * GifResourceImage, and any other goes to SoldResourceImage. Any other model goes to Coil through
 * SoldAsyncImage. Because contentDescription is String? here, the resource call resolves to the
 * SoldResourceImage overload taking String?, which decodes synchronously without the shared cache.
 */
@Composable
fun SoldAnyImage(
    model: Any,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    when (model) {
        is Int -> {
            if (model.isSoldReminderGif()) {
                GifResourceImage(
                    resId = model,
                    modifier = modifier,
                    contentScale = contentScale
                )
            } else {
                SoldResourceImage(
                    resId = model,
                    contentDescription = contentDescription,
                    modifier = modifier,
                    contentScale = contentScale
                )
            }
        }
        else -> SoldAsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    }
}

/**
 * The four ids routed to GifResourceImage instead of the static bitmap path.
 */
private fun Int.isSoldReminderGif(): Boolean {
    return this == R.drawable.procedure_tip ||
        this == R.drawable.annualinspection_tip ||
        this == R.drawable.compulsoryinsurance_tip ||
        this == R.drawable.saleperiod_tip
}

/**
 * Loads a Coil image with a fixed 128×128 request into the shared async cache, then draws it
 * scaled by contentScale and centred in whatever size the modifier gives. Loading starts only on a
 * cache miss, and a failed load is not retried for the same key.
 */
@Composable
private fun SoldAsyncImage(
    model: Any,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    val context = LocalContext.current
    // The key combines the model's hash code with the fixed request size, so a model hashing to
    // 12345 gives "12345:128:128".
    val cacheKey = remember(model) { model.soldAsyncCacheKey(128, 128) }
    // Seeding the state from the cache lets a cached image draw on the first frame without
    // launching the effect. Both states reset when the key changes.
    var cachedImage by remember(cacheKey) { mutableStateOf<ImageBitmap?>(getCachedSoldAsyncBitmap(cacheKey)) }
    var didFail by remember(cacheKey) { mutableStateOf(false) }

    // The effect stays in composition only while there is neither an image nor a recorded failure.
    // Once either is set it leaves composition, and didFail keeps it from relaunching on an
    // address that failed.
    if (cachedImage == null && !didFail) {
        LaunchedEffect(context, model, cacheKey) {
            // allowHardware(false) makes Coil return a software bitmap. Only a successful
            // BitmapDrawable result becomes an ImageBitmap; anything else yields null and counts
            // as a failure.
            suspend fun loadSoldAsyncBitmap(context: Context, data: Any): ImageBitmap? {
                val request = ImageRequest.Builder(context)
                    .data(data)
                    .size(128, 128)
                    .allowHardware(false)
                    .crossfade(false)
                    .build()
                return (context.imageLoader.execute(request) as? SuccessResult)
                    ?.drawable
                    ?.let { it as? android.graphics.drawable.BitmapDrawable }
                    ?.bitmap
                    ?.asImageBitmap()
            }

            // Another composable may have stored this key since the state was seeded, so the cache
            // is checked again before any loading.
            val cached = getCachedSoldAsyncBitmap(cacheKey)
            if (cached != null) {
                cachedImage = cached
                didFail = false
                return@LaunchedEffect
            }
            // 带查询参数的地址加载失败时，去掉参数重试（视频截帧地址除外）
            val bitmap = loadSoldAsyncBitmap(context, model)
                ?: (model as? String)
                    ?.takeIf { it.contains("?") && !it.contains("x-oss-process=video") }
                    ?.substringBefore("?")
                    ?.let { loadSoldAsyncBitmap(context, it) }
            // A success is stored under the original model's key even when the retry without the
            // query string produced it, so later lookups for that model hit.
            if (bitmap != null) {
                putSoldAsyncBitmap(cacheKey, bitmap)
                cachedImage = bitmap
                didFail = false
            } else {
                didFail = true
            }
        }
    }

    // A content-less Layout whose pixels come only from drawWithCache. Reading cachedImage inside
    // the draw lambda makes a finished load redraw it.
    Layout(
        content = {},
        modifier = modifier.drawWithCache {
            onDrawWithContent {
                // Nothing is drawn until a bitmap exists, so the area stays blank while loading or
                // after a failure.
                val img = cachedImage ?: return@onDrawWithContent
                val intrinsicWidth = img.width.toFloat()
                val intrinsicHeight = img.height.toFloat()
                // Zero-sized images or slots are skipped, which also keeps the scale computation
                // from dividing by zero.
                if (intrinsicWidth <= 0f || intrinsicHeight <= 0f || size.width <= 0f || size.height <= 0f) {
                    return@onDrawWithContent
                }
                // computeScaleFactor gives the scale and the image is centred. A 128×96 bitmap in
                // a 64×64 slot with Fit scales by 0.5 to 64×48, placed at left 0, top 8.
                val scale = contentScale.computeScaleFactor(androidx.compose.ui.geometry.Size(intrinsicWidth, intrinsicHeight), size)
                val scaledWidth = intrinsicWidth * scale.scaleX
                val scaledHeight = intrinsicHeight * scale.scaleY
                val left = (size.width - scaledWidth) / 2f
                val top = (size.height - scaledHeight) / 2f
                val dstSize = IntSize(scaledWidth.roundToInt(), scaledHeight.roundToInt())
                drawImage(
                    image = img,
                    dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                    dstSize = dstSize
                )
            }
        },
        measurePolicy = remember {
            // Takes the whole bounded space, and only the minimum (usually 0) on an unbounded
            // axis. The image therefore needs a size from its modifier or parent to be seen.
            MeasurePolicy { _, constraints ->
                val width = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
                val height = if (constraints.hasBoundedHeight) constraints.maxHeight else constraints.minHeight
                layout(width, height) {}
            }
        }
    )
}

/**
 * Decodes the raw drawable file with decodeStream during composition, without sampling or the
 * shared cache. The bitmap keeps the file's pixel size, and contentScale fits it into the slot.
 * The decode is remembered per resId, and a null decode makes the composable emit nothing.
 */
@Composable
private fun SoldResourceImage(
    resId: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    val context = LocalContext.current
    val decodedImage = remember(resId) {
        context.resources.openRawResource(resId).use { input ->
            BitmapFactory.decodeStream(input)?.asImageBitmap()
        }
    } ?: return

    Layout(
        content = {},
        modifier = modifier.drawWithCache {
            onDrawWithContent {
                val intrinsicWidth = decodedImage.width.toFloat()
                val intrinsicHeight = decodedImage.height.toFloat()
                if (intrinsicWidth <= 0f || intrinsicHeight <= 0f || size.width <= 0f || size.height <= 0f) {
                    return@onDrawWithContent
                }

                // Same fit-and-centre math as SoldAsyncImage. A 90×90 bitmap in a 48×48 slot with
                // Fit scales by 0.533 to 48×48 at the origin.
                val scale = contentScale.computeScaleFactor(androidx.compose.ui.geometry.Size(intrinsicWidth, intrinsicHeight), size)
                val scaledWidth = intrinsicWidth * scale.scaleX
                val scaledHeight = intrinsicHeight * scale.scaleY
                val left = (size.width - scaledWidth) / 2f
                val top = (size.height - scaledHeight) / 2f

                drawImage(
                    image = decodedImage,
                    dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                    dstSize = IntSize(scaledWidth.roundToInt(), scaledHeight.roundToInt())
                )
            }
        },
        measurePolicy = SoldAsyncImageMeasurePolicy
    )
}

/**
 * Builds the key from the receiver's hash code and a pixel size, so hash 12345 at 128×128 gives
 * "12345:128:128", and equal hash codes give equal keys.
 */
private fun Any.soldAsyncCacheKey(widthPx: Int, heightPx: Int): String {
    return "${hashCode()}:$widthPx:$heightPx"
}

/**
 * Access-ordered LinkedHashMap (third argument true) that evicts its least recently touched entry
 * once its size passes 96, so inserting a 97th entry drops the oldest-touched one.
 */
@Suppress("DEPRECATION")
private val SoldAsyncImageBitmapCache =
    object : LinkedHashMap<String, ImageBitmap>(SOLD_ASYNC_IMAGE_BITMAP_CACHE_LIMIT, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>): Boolean {
            return size > SOLD_ASYNC_IMAGE_BITMAP_CACHE_LIMIT
        }
    }

private fun readSoldAsyncBitmap(state: MutableState<ImageBitmap?>): ImageBitmap? {
    return state.value
}

private fun readSoldAsyncFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSoldAsyncFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Reads the bitmap state while the draw cache is built, and the behind-draw keeps that bitmap
 * until the cache is rebuilt. When called from a drawWithCache block, this read is what triggers
 * the rebuild after the state changes.
 */
private fun buildSoldAsyncDrawCache(
    state: MutableState<ImageBitmap?>,
    scale: ContentScale,
    scope: CacheDrawScope
): DrawResult {
    val bitmap = readSoldAsyncBitmap(state)
    return scope.onDrawBehind {
        drawSoldAsyncBitmap(bitmap, scale, this)
    }
}

// Crop draws the centred part of the bitmap over the whole area; any other scale draws
// the whole bitmap fitted and centred.
private fun drawSoldAsyncBitmap(bitmap: ImageBitmap?, scale: ContentScale, scope: DrawScope) {
    // Nothing is drawn for a null bitmap or an empty canvas.
    with(scope) {
        if (bitmap == null || size.width <= 0f || size.height <= 0f) return
        // Comparing the width-to-height ratios decides which side of the bitmap limits the crop or
        // the fit.
        val bitmapRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        val canvasRatio = size.width / size.height
        when (scale) {
            ContentScale.Crop -> {
                val srcWidth: Int
                val srcHeight: Int
                val srcX: Int
                val srcY: Int
                // A wider bitmap keeps its full height and crops its width. A 200×100 bitmap on a
                // 100×100 canvas uses the 100×100 source starting at x 50, the centre square,
                // stretched over the canvas.
                if (bitmapRatio > canvasRatio) {
                    srcHeight = bitmap.height
                    srcWidth = (srcHeight * canvasRatio).roundToInt().coerceAtLeast(1)
                    srcX = ((bitmap.width - srcWidth) / 2).coerceAtLeast(0)
                    srcY = 0
                } else {
                    srcWidth = bitmap.width
                    // A taller bitmap keeps its full width and crops its height. A 100×200 bitmap
                    // on a 100×100 canvas takes a source height of 100 starting at y 50.
                    srcHeight = (srcWidth / canvasRatio).roundToInt().coerceAtLeast(1)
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
                // A 200×100 bitmap on a 100×100 canvas scales by 0.5 to 100×50 and is drawn at top
                // 25.
                val scaleFactor = if (bitmapRatio > canvasRatio) {
                    size.width / bitmap.width.toFloat()
                } else {
                    size.height / bitmap.height.toFloat()
                }
                // Sizes are kept at 1 px or more so a very thin bitmap still draws.
                val drawWidth = (bitmap.width * scaleFactor).roundToInt().coerceAtLeast(1)
                val drawHeight = (bitmap.height * scaleFactor).roundToInt().coerceAtLeast(1)
                val dstLeft = ((size.width - drawWidth) / 2f).roundToInt()
                val dstTop = ((size.height - drawHeight) / 2f).roundToInt()
                drawImage(
                    image = bitmap,
                    dstOffset = IntOffset(dstLeft, dstTop),
                    dstSize = IntSize(drawWidth, drawHeight)
                )
            }
        }
    }
}

private fun writeSoldResourceBitmap(state: MutableState<ImageBitmap?>, bitmap: ImageBitmap) {
    state.value = bitmap
}

private fun readSoldResourceBitmap(state: MutableState<ImageBitmap?>): ImageBitmap? {
    return state.value
}

@Composable
@JvmName("SoldResourceImageCached")
private fun SoldResourceImage(
    resId: Int,
    contentDescription: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    val context = LocalContext.current
    // Rebuilt on each composition. The key changes with the configuration's density or UI mode,
    // which resets the state below.
    val cacheKey = soldResourceCacheKey(context, resId)
    val imageBitmap = remember(cacheKey) {
        mutableStateOf(getCachedSoldResourceBitmap(cacheKey))
    }
    // Restarts when the context, key or id changes. The null check skips the decode when the state
    // was seeded from the cache.
    LaunchedEffect(context, cacheKey, resId) {
        if (readSoldResourceBitmap(imageBitmap) == null) {
            // loadSoldResourceBitmap blocks for the decode, so it runs on Dispatchers.Default
            // instead of the main thread.
            val bitmap = withContext(Dispatchers.Default) {
                loadSoldResourceBitmap(context, resId)
            }
            writeSoldResourceBitmap(imageBitmap, bitmap)
        }
    }
    // Reading the state here subscribes this composition, so writing the bitmap recomposes the Box
    // with the Image.
    val resolvedBitmap = imageBitmap.value
    // Until the bitmap arrives, the Box still takes the modifier's size and stays empty.
    Box(modifier = modifier) {
        if (resolvedBitmap != null) {
            Image(
                bitmap = resolvedBitmap,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale
            )
        }
    }
}

// The sold-car thumbnail composable: it loads a bitmap through an in-memory cache,
// keeps the load state, and draws the picture behind its content.
//
// Helpers declared elsewhere in this file:
//   private fun soldAsyncCacheKey(model: Any, widthPx: Int, heightPx: Int): String
//   private fun getCachedSoldAsyncBitmap(cacheKey: String): ImageBitmap?
//   private fun putSoldAsyncBitmap(cacheKey: String, bitmap: ImageBitmap)
//   fun drawSoldBehind(bitmap: ImageBitmap?, scope: DrawScope)
@Composable
fun SoldCarThumbnail(
    src: Any,
    width: Dp = 86.dp,
    height: Dp = 64.5.dp,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // At density 3 the default sizes give 258 px and 193.5 px, which rounds to 194.
    val widthPx = with(density) { width.roundToPx() }
    val heightPx = with(density) { height.roundToPx() }
    // This three-argument call resolves to the top-level key built from src's string form, so
    // "a.jpg" at the default sizes gives "a.jpg#258x194". Other sizes or densities get separate
    // entries.
    val cacheKey = remember(src, widthPx, heightPx) { soldAsyncCacheKey(src, widthPx, heightPx) }

    // Seeded from the cache so a cached thumbnail draws on its first frame. Both states reset when
    // the key changes.
    val bitmapState = remember(cacheKey) { mutableStateOf(getCachedSoldAsyncBitmap(cacheKey)) }
    val failedState = remember(cacheKey) { mutableStateOf(false) }

    // Same gate as SoldAsyncImage: the effect runs only while nothing is loaded and nothing has
    // failed, so a failed src is not retried until its key changes.
    if (bitmapState.value == null && !failedState.value) {
        LaunchedEffect(context, src, widthPx, heightPx, cacheKey) {
            // Checked again in case another thumbnail with the same key loaded it after the state
            // was seeded.
            val cached = getCachedSoldAsyncBitmap(cacheKey)
            if (cached != null) {
                bitmapState.value = cached
                failedState.value = false
                return@LaunchedEffect
            }
            var bitmap = loadSoldBitmap(context = context, widthPx = widthPx, heightPx = heightPx, data = src)
            // Retry without the query string, except for video-frame URLs
            if (bitmap == null && src is String && src.contains("?") && !src.contains("x-oss-process=video")) {
                // For example "a.jpg?w=1" is retried as "a.jpg", but the result is still cached
                // under the key of the original src.
                bitmap = loadSoldBitmap(context = context, widthPx = widthPx, heightPx = heightPx, data = src.substringBefore("?"))
            }
            if (bitmap != null) {
                putSoldAsyncBitmap(cacheKey, bitmap)
                bitmapState.value = bitmap
                failedState.value = false
            } else {
                // A failure stops further attempts for this key, and only the grey background
                // shows.
                failedState.value = true
            }
        }
    }

    // The grey background paints first and the bitmap over it. Reading bitmapState inside
    // drawWithCache rebuilds the draw cache when the load finishes.
    Layout(
        content = {},
        modifier = modifier
            .background(colorResource(R.color.color_F0F0F0))
            .drawWithCache {
                val bitmap = bitmapState.value
                onDrawBehind { drawSoldThumbnail(bitmap) }
            },
        measurePolicy = SoldCarThumbnailMeasurePolicy,
    )
}


/**
 * Requests the image at the thumbnail's pixel size with Scale.FILL, so Coil returns a bitmap
 * covering both sides, which drawSoldThumbnail then centre-crops. Hardware bitmaps are turned off
 * so a software BitmapDrawable comes back. Errors and other drawable types give null.
 */
private suspend fun loadSoldBitmap(
    context: Context,
    widthPx: Int,
    heightPx: Int,
    data: Any,
): ImageBitmap? {
    val request = ImageRequest.Builder(context)
        .data(data)
        .size(widthPx, heightPx)
        .scale(Scale.FILL)
        .allowHardware(false)
        .crossfade(false)
        .build()
    val imageLoader = Coil.imageLoader(context)
    val drawable = (imageLoader.execute(request) as? SuccessResult)
        ?.drawable
        ?: return null
    return (drawable as? BitmapDrawable)?.bitmap?.asImageBitmap()
}

// Draws the bitmap center-cropped to fill the whole draw area.
private fun DrawScope.drawSoldThumbnail(bitmap: ImageBitmap?) {
    // Nothing is drawn for a missing bitmap or an empty area.
    if (bitmap == null || size.width <= 0f || size.height <= 0f) return

    val srcRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
    val dstRatio = size.width / size.height

    var srcX = 0
    var srcY = 0
    var srcW = bitmap.width
    var srcH = bitmap.height

    // A wider source keeps its full height and crops its width. A 300×200 bitmap in a 258×194 area
    // has ratios of 1.5 and 1.33, so srcW is 266 and srcX is 17.
    if (srcRatio > dstRatio) {
        srcW = (bitmap.height * dstRatio).roundToInt().coerceAtLeast(1)
        srcX = ((bitmap.width - srcW) / 2).coerceAtLeast(0)
    } else {
        // A taller source keeps its full width and crops its height around the centre.
        srcH = (bitmap.width / dstRatio).roundToInt().coerceAtLeast(1)
        srcY = ((bitmap.height - srcH) / 2).coerceAtLeast(0)
    }

    // The chosen source rectangle is stretched over the whole area, rounded to whole pixels.
    drawImage(
        image = bitmap,
        srcOffset = IntOffset(srcX, srcY),
        srcSize = IntSize(srcW, srcH),
        dstOffset = IntOffset.Zero,
        dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt())
    )
}

@JvmName("soldAsyncCacheKeyOf") private fun soldAsyncCacheKey(model: Any?, widthPx: Int, heightPx: Int): String = "$model#${widthPx}x$heightPx"

/**
 * Read under the cache's monitor; returns null on a miss.
 */
private fun getCachedSoldAsyncBitmap(cacheKey: String): ImageBitmap? = synchronized(soldAsyncBitmapCache) {
    soldAsyncBitmapCache.get(cacheKey)
}

/**
 * Written under the same monitor; an existing entry for the key is replaced.
 */
private fun putSoldAsyncBitmap(cacheKey: String, bitmap: ImageBitmap) {
    synchronized(soldAsyncBitmapCache) {
        soldAsyncBitmapCache.put(cacheKey, bitmap)
    }
}

// ── Thumbnail column (86dp wide, 64.5dp image) ───────────────────────────────
// Lays out the sold-car thumbnail with its overlay tags, followed by the label column.
@Composable
private fun SoldBigImageColumn(bill: Bill, vinOrLicense: VinOrLicenseResult, cityCode: String) {
    // Service lookups are remembered per bill so they run once for each bill passed in.
    val firstImg = remember(bill) { bookBillItemService.getCarFirstImg(bill, true) }
    // Not remembered, so canShowHeche runs on every recomposition with the value received through
    // cityCode.
    val isProvince = bookBillItemService.canShowHeche(bill, cityCode)
    val carport = remember(bill) { bookBillItemService.getCarport(bill) }
    val customerSource = remember(bill) { bookBillItemService.getCustomerSource(bill) }
    val carChannelName = remember(bill) { bookBillItemService.getCarChannel(bill) }
    val isRepeatVin = remember(bill) { bookBillItemService.isRepeatVin(bill) }
    // Recomputed only when the label or guarantee changes.
    val labels = remember(bill.carLabel, bill.soldGuarantee) {
        // The second argument is true when a sold guarantee is present.
        bookBillItemService.getLabels(bill.carLabel, bill.soldGuarantee.isNotBlank())
    }

    // The 86 dp column plus its 10 dp start padding gives the thumbnail side a fixed 96 dp, and
    // the info column gets the rest of the row.
    Column(
        modifier            = Modifier
            .padding(start = 10.dp, top = 15.dp, bottom = 7.5.dp)
            .width(86.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Image container: 86 × 64.5 dp ───────────────────────────────────
        Box(
            modifier         = Modifier
                .size(width = 86.dp, height = 64.5.dp)
                .clip(RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.BottomStart,
        ) {
            // Children of this clipped box draw in order, so every tag after the thumbnail paints
            // on top of it and the rounded clip trims them all.
            SoldCarThumbnail(
                src    = firstImg,
                modifier = Modifier.fillMaxSize(),
            )

            // Play icon for the car video — centered 30×30dp
            if (bill.carVideo.isNotBlank()) {
                // The offsets centre the icon: (86 − 30) / 2 = 28 dp across and (64.5 − 30) / 2 =
                // 17.25 dp down.
                SoldAnyImage(
                    model              = R.drawable.audio_play,
                    contentDescription = null,
                    modifier           = Modifier
                        .align(Alignment.TopStart)
                        .offset(x = 28.dp, y = 17.25.dp)
                        .size(30.dp),
                )
            }

            // Temporary heche tag (13×64.5dp, top-left, 4 text lines)
            if (bill.hecheStatus && isProvince) {
                // Drawn only when the bill is flagged and canShowHeche allows it. Each of the four
                // characters is a separate line, which autoShrink fits into the 13 dp width.
                Column(
                    modifier            = Modifier
                        .align(Alignment.TopStart)
                        .size(width = 13.dp, height = 64.5.dp)
                        .clip(RoundedCornerShape(topStart = 4.dp, bottomStart = 4.dp))
                        .background(Color(0xFF00A9C4)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    listOf("临", "时", "合", "车").forEach { char ->
                        SoldFastText(
                            text      = char,
                            fontSize  = 10f,
                            color     = Color.White,
                            modifier  = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                            autoShrink = true,
                        )
                    }
                }
            }

            // Carport badge (86×13dp, top strip)
            if (bill.carport.isNotBlank()) {
                // The badge appears when bill.carport is non-blank, but it displays the text that
                // getCarport returns.
                Box(
                    modifier         = Modifier
                        .align(Alignment.TopStart)
                        .size(width = 86.dp, height = 13.dp)
                        .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                        .background(colorResource(R.color.color_606060)),
                    contentAlignment = Alignment.Center,
                ) {
                    SoldFastText(
                        text      = carport,
                        fontSize  = 11f,
                        color     = Color.White,
                        modifier  = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        autoShrink = true,
                    )
                }
            }

            // "贷" loan badge (right, top triangle)
            if (bill.loans) {
                // The first modifier places the 27.5 dp triangle and the second places the text
                // inside it.
                SoldBigTriangleTag(R.drawable.tag_rt, "贷", Modifier.align(Alignment.TopEnd), Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 4.dp))
            }

            // Customer source tag (left, top triangle)
            if (customerSource.isNotBlank()) {
                SoldBigTriangleTag(R.drawable.tag_lt, customerSource, Modifier.align(Alignment.TopStart), Modifier.align(Alignment.TopStart).padding(start = 3.dp, top = 2.dp))
            }

            // VIN / license strip (86×13dp, bottom; red = repeat VIN)
            if (vinOrLicense.show1) {
                // Red marks a repeated VIN; otherwise the strip uses the same grey as the carport
                // badge.
                val stripColor = if (isRepeatVin) Color(0xFFC40000) else colorResource(R.color.color_606060)
                Box(
                    modifier         = Modifier
                        .align(Alignment.BottomStart)
                        .size(width = 86.dp, height = 13.dp)
                        .clip(RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp))
                        .background(stripColor),
                    contentAlignment = Alignment.Center,
                ) {
                    SoldFastText(
                        text      = vinOrLicense.val1,
                        fontSize  = 10f,
                        color     = Color.White,
                        modifier  = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        autoShrink = true,
                    )
                }
            }

            // Car buy-channel tag (left, bottom triangle)
            if (carChannelName.isNotBlank()) {
                // Shares the bottom-left corner with the VIN strip and draws above it.
                SoldBigTriangleTag(R.drawable.tag_lb, carChannelName, Modifier.align(Alignment.BottomStart), Modifier.align(Alignment.BottomStart).padding(start = 3.dp, bottom = 2.dp))
            }
        }

        // ── Bottom labels column (86dp wide) ─────────────────────────────────
        Column(
            modifier            = Modifier.width(86.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // VIN/license secondary line
            if (vinOrLicense.show2) {
                // The secondary VIN or plate line adds 2.5 dp of space above itself.
                SoldFastText(
                    text      = vinOrLicense.val2,
                    fontSize  = 10f,
                    color     = colorResource(R.color.color_606060),
                    modifier  = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.5.dp),
                    textAlign = TextAlign.Center,
                    autoShrink = true,
                )
            }

            // Sold-guarantee label
            if (bill.soldGuarantee.isNotBlank()) {
                // The gap tightens to 2.5 dp when the secondary line sits directly above, and is 5
                // dp otherwise.
                SoldBigSmallLabel(
                    text      = bill.soldGuarantee,
                    color     = Color(0xFFC40000),
                    topPadding = if (vinOrLicense.show2) 2.5.dp else 5.dp,
                )
            }

            // Car-label badges
            labels.forEachIndexed { index, label ->
                val top = if (index == 0 && bill.soldGuarantee.isBlank() && vinOrLicense.show2) 2.5.dp else 5.dp
                // Only the first label can take the tighter 2.5 dp gap, and only when it directly
                // follows the secondary VIN line with no guarantee label between them. With a
                // guarantee shown, every label gets 5 dp.
                SoldBigSmallLabel(
                    text      = label,
                    color     = Color(0xFF0027A9),
                    topPadding = top,
                )
            }
        }
    }
}

@Composable
private fun SoldBigInfoColumn(
    item: Bill,
    selected: Boolean,
    memberRole: String,
    showChuru: Boolean,
    showChuruStatus: Boolean
) {
    // Rows stack in a fixed order. The assess-or-exit row draws only when assessStatus or
    // exitStatus is non-zero, while the pickup and sale rows draw only when both are zero, so
    // these never appear together.
    Column(
        modifier = Modifier
            .padding(start = 10.dp, top = 15.dp, end = 10.dp, bottom = 8.dp)
            .fillMaxWidth()
    ) {
        SoldBigTitleRow(item, showChuru, showChuruStatus)
        SoldBigInfos1Row(item, selected)
        SoldBigInfosRow(item, selected, memberRole)
        SoldBigAssessOrExitRow(item)
        SoldBigGetCarRow(item, selected, memberRole)
        SoldBigSaleRow(item)
        SoldBigKaipiaoRow(item)
        SoldBigOverviewRow(item)
    }
}

@Composable
private fun SoldBigTitleRow(
    item: Bill,
    showChuru: Boolean,
    showChuruStatus: Boolean
) {
    // The title text is computed once per bill.
    val title = remember(item) { getBookBillItemService().getCarSystemTitle(item) }
    // The Box lets the status badge align to the top-end corner over the title row without taking
    // row space.
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = 1.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (item.closed) {
                SoldAnyImage(
                    R.drawable.closed_acct,
                    null,
                    Modifier
                        .padding(end = 5.dp)
                        .size(16.dp)
                )
            }
            // A detection report id takes precedence. The reported icon shows only when there is
            // no report id but detected is set.
            if (item.detectionReportId != 0L) {
                SoldAnyImage(
                    R.drawable.report_tip,
                    null,
                    Modifier
                        .padding(end = 5.dp)
                        .size(45.dp, 13.5.dp)
                )
            } else if (item.detected) {
                SoldAnyImage(
                    R.drawable.reported,
                    null,
                    Modifier
                        .padding(end = 5.dp)
                        .size(32.5.dp, 13.5.dp)
                )
            }
            // The positional arguments are the text, 14 sp, the colour, a weight of 1 so the title
            // fills the width the icons leave, and bold. Default ellipsizing cuts a long title
            // with an ellipsis.
            SoldFastText(
                title,
                14f,
                colorResource(R.color.color_272727),
                Modifier.weight(1f),
                true
            )
        }
        // All three conditions must hold, so a churuStatus of 0 shows nothing.
        if (getBookBillItemService().shouldShowChuru(showChuru) && showChuruStatus && item.churuStatus != 0) {
            val churuStatus = getBookBillItemService().getChuruStatus(item.churuStatus)
            // A status the service does not map returns null, and no badge is drawn.
            if (churuStatus != null) {
                SoldAnyImage(
                    churuStatus.icon,
                    null,
                    Modifier
                        .align(Alignment.TopEnd)
                        // Takes no space; draws the badge left of the top-end corner, slightly raised
                        .layout { measurable, constraints ->
                            val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                            layout(0, 0) {
                                // The badge ends at the box's right edge and rises 1.5 dp. A 42 dp
                                // badge at density 3 is placed at x −126 and y −5, since 4.5 px
                                // rounds to 5. The size modifier after the layout fixes the
                                // measured size to the service's width and height.
                                placeable.place(-placeable.width, -1.5.dp.roundToPx())
                            }
                        }
                        .size(churuStatus.width.dp, churuStatus.height.dp),
                    ContentScale.Fit
                )
            }
        }
    }
}

@Composable
private fun SoldBigInfos1Row(bill: Bill, selected: Boolean) {
    // The info list is split into leading items, each followed by a separator, and a last item
    // that takes the remaining width.
    val head = remember(bill) { getSoldBigInfos1HeadList(bill) }
    val tail = remember(bill) { getSoldBigInfos1TailText(bill) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.5.dp)
            .height(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the text whatever width the right-hand price group does not need, and
        // the 4 dp end padding keeps the two apart.
        SoldBigTextPartsRow(
            head,
            tail,
            Modifier
                .weight(1f)
                .padding(end = 4.dp)
        )
        Row(
            modifier = Modifier.wrapContentWidth(Alignment.End),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val soldMoney = soldBigMoneyName(bill.soldMoney)
            // soldBigMoneyName returns "--" for a zero amount with no name, so the price is hidden
            // then, and also while the card is selected.
            if (soldMoney != "--" && !selected) {
                val color = colorResource(R.color.color_606060)
                // Two bold segments, the label and the amount with 万, separated by a 3 dp gap and
                // shrunk together when too wide.
                SoldFastSegments(
                    listOf(
                        SoldFastTextSegment("售", 14f, color),
                        SoldFastTextSegment("${soldMoney}万", 14f, color, gapBeforeDp = 3f)
                    ),
                    bold = true,
                    autoShrink = true
                )
            }
            // Placeholder width when the profit is not yet split
            if (bill.profit == "利润未分") {
                Spacer(Modifier.width(21.dp))
            }
        }
    }
}

@Composable
private fun SoldBigInfosRow(bill: Bill, selected: Boolean, memberRole: String) {
    val head = remember(bill) { getSoldBigInfosHeadList(bill) }
    val tail = remember(bill) { getSoldBigInfosTailText(bill) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .height(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SoldBigTextPartsRow(
            head,
            tail,
            Modifier
                .weight(1f)
                .padding(end = 4.dp)
        )
        Row(
            modifier = Modifier.wrapContentWidth(Alignment.End),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Remembered per bill and role. The lirun display wins over the yingli display; null
            // hides the amount, and so does selection.
            val profitDisplay = remember(bill, memberRole) { getSoldBigPrimaryProfitDisplay(bill, memberRole) }
            if (!selected && profitDisplay != null) {
                SoldBigProfitText(profitDisplay)
            }
            // Placeholder width when the profit is not yet split
            if (bill.profit == "利润未分") {
                Spacer(Modifier.width(21.dp))
            }
        }
    }
}

// Row showing the assessment or return status of a bill and, when assessed,
// the assessed price. Nothing is shown when the bill has neither status.
@Composable
private fun SoldBigAssessOrExitRow(bill: Bill) {
    if (bill.assessStatus == 0 && bill.exitStatus == 0) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .height(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Assessment takes precedence when both statuses are set.
            if (bill.assessStatus != 0) {
                SoldBigInfoText("评估")
                SoldBigSepLine()
                // The date keeps only the part before the first space. soldBigGetCarPerson returns
                // the assessor here because assessStatus is non-zero.
                SoldBigInfoText(
                    "${soldBigDatePart(bill.assessDate)} ${soldBigGetCarPerson(bill)}",
                    modifier = Modifier.weight(1f)
                )
            } else if (bill.exitStatus != 0) {
                SoldBigInfoText("退库")
                SoldBigSepLine()
                // Likewise the exit person, since exitStatus is the status that is set.
                SoldBigInfoText(
                    "${soldBigDatePart(bill.exitDate)} ${soldBigGetCarPerson(bill)}",
                    modifier = Modifier.weight(1f)
                )
            }
        }
        Row(
            modifier = Modifier
                .padding(start = 4.dp)
                .wrapContentWidth(Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (bill.assessStatus != 0) {
                // A blank price is shown as 0.
                val price = bill.assessPrice.let { if (it.isBlank()) "0" else it }
                SoldBigPriceText(
                    "评估收价${price}万",
                    11f,
                    Color(0xFF279F45)
                )
            }
        }
    }
}

// Car pickup row: intake label, date and person, plus the profit figure when it may be shown.
// Not drawn once the bill has an assessment or exit status.
@Composable
private fun SoldBigGetCarRow(item: Bill, selected: Boolean, memberRole: String) {
    if (item.assessStatus != 0 || item.exitStatus != 0) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 5.dp).height(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // billType is compared with an escaped literal to pick one of two escaped
            // single-character labels.
            SoldBigInfoText(if (item.billType == "\u65b0\u8f66") "\u5165" else "\u6536")
            SoldBigSepLine()
            // The extension form of soldBigDatePart. soldBigGetCarPerson falls through to
            // getcarPerson because both statuses are zero here.
            SoldBigInfoText(
                item.getCarDate.soldBigDatePart() + " " + soldBigGetCarPerson(item),
                Modifier.weight(1f)
            )
        }
        Row(
            modifier = Modifier.padding(start = 4.dp).wrapContentWidth(Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val lirunDisplay = remember(item, memberRole) {
                bookBillItemService.getLirunDisplay(item, memberRole)
            }
            val yingliDisplay = remember(item, memberRole) {
                bookBillItemService.getYingliDisplay(item, memberRole)
            }
            // Unlike SoldBigInfosRow, the yingli amount shows only when both displays report show,
            // and never while selected.
            if (!selected && lirunDisplay.show && yingliDisplay.show) {
                SoldBigProfitText(yingliDisplay)
            }
        }
    }
}

@Composable
private fun SoldBigSaleRow(bill: Bill) {
    // The sale row is only drawn while the bill is neither under assessment nor exited
    if (bill.assessStatus != 0 || bill.exitStatus != 0) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .height(15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Seven children are picked by index: 0 is the sale label, 1 a separator, 2 the date, 3
        // the full salesperson name, 4 the short name, 5 a separator and 6 the stock-age group.
        // These indices hold only while each call emits exactly one layout child.
        Layout(
            content = {
                // 售 sale info
                SoldBigInfoText("售")
                SoldBigSepLine()
                SoldFastText(soldBigDatePart(bill.saleDate), 12f, colorResource(R.color.color_8B8B8B),
                    ellipsize = false)
                SoldFastText(bill.salePerson, 12f, colorResource(R.color.color_8B8B8B),
                    ellipsize = true)
                SoldFastText(soldBigPersonShort(bill.salePerson), 12f, colorResource(R.color.color_8B8B8B),
                    ellipsize = false)
                SoldBigSepLine()

                // 库龄 (stock age)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    SoldFastText("库龄", 12f, colorResource(R.color.color_606060), bold = true)
                    SoldFastText(bill.stockDays.toString(), 13f, Color(0xFFC40000), bold = true)
                    SoldFastText("天", 12f, colorResource(R.color.color_606060), bold = true)
                    if (bill.carStatusDays.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            SoldFastText("(含整备", 12f, colorResource(R.color.color_606060), bold = true)
                            SoldFastText(bill.carStatusDays, 13f, Color(0xFFC40000),
                                modifier = Modifier.padding(start = 2.dp, end = 2.dp),
                                bold = true)
                            SoldFastText("天)", 12f, colorResource(R.color.color_606060), bold = true)
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { measurables, constraints ->
            val loose = constraints.copy(minWidth = 0)
            // With minWidth 0, each child reports its natural width; SoldFastText reports its text
            // width rounded up.
            val placeables = measurables.map { it.measure(loose) }
            // Show the full salesperson name when everything fits, otherwise its short form
            val withFullName = placeables.filterIndexed { index, _ -> index != 4 }
            // If maxWidth is 600 px and the full-name set sums to 620 px, the layout falls back to
            // the set without index 3. That set keeps the short name, which soldBigPersonShort
            // cuts to three characters plus "...".
            val shown = if (withFullName.sumOf { it.width } <= constraints.maxWidth) {
                withFullName
            } else {
                placeables.filterIndexed { index, _ -> index != 3 }
            }
            // The height is that of the tallest shown child, or 0 if none.
            val height = shown.maxOfOrNull { it.height } ?: 0
            layout(constraints.maxWidth, height) {
                var x = 0
                // Shown children sit side by side from the start edge, each centred vertically.
                // The left-out child is never placed, so it is not drawn, and placeRelative
                // mirrors the row in right-to-left layouts.
                shown.forEach { placeable ->
                    placeable.placeRelative(x, (height - placeable.height) / 2)
                    x += placeable.width
                }
            }
        }
    }
}

@Composable
private fun SoldBigTipsOverlay(scope: BoxScope, bill: Bill) {
    // hasTips gates the whole row, so the checks below run only when the service reports a tip.
    val hasTips = remember(bill) { bookBillItemService.hasTips(bill) }
    if (!hasTips) return

    // The icons sit side by side at the card centre. depositLabel matches at most one of its three
    // values, while the alarm, approval and unpaid icons can add to it.
    Row(
        modifier = with(scope) { Modifier.align(Alignment.Center) },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (bill.depositLabel == "标记已定") {
            SoldBigTipIcon(R.drawable.earnest_money)
        }
        if (bill.depositLabel == "约看") {
            SoldBigTipIcon(R.drawable.yuekan_status)
        }
        if (bill.depositLabel == "已售") {
            SoldBigTipIcon(R.drawable.yishou)
        }
        if (bill.alarm) {
            SoldBigTipIcon(R.drawable.alarm_tip)
        }
        if (bill.approval == "待审批") {
            SoldBigTipIcon(R.drawable.approval)
        }
        if (bill.approval == "待复核") {
            SoldBigTipIcon(R.drawable.approval2)
        }
        // A positive unpaid or uncollected amount, either one, adds the seal.
        if (bill.unpaidMoney > 0 || bill.uncollectedMoney > 0) {
            SoldBigTipIcon(R.drawable.uncleared_seal)
        }
    }
}

@Composable
private fun SoldBigTipIcon(icon: Int) {
    // Each icon is 64 dp plus 5 dp of padding on each side, so three icons span 222 dp.
    SoldAnyImage(
        model = icon,
        contentDescription = null,
        modifier = Modifier
            .padding(horizontal = 5.dp)
            .size(64.dp)
    )
}

@Composable
private fun SoldBigProfitText(display: CommonProfitDisplay) {
    // The display's hex colour string is converted once and used for both segments.
    val color = colorFromHexSoldBig(display.color)
    // The label comes first, then, after a 3 dp gap, the symbol, amount and 元. A symbol "+" with a
    // money value of 1500.0 and a blank name renders "+1500元".
    SoldFastSegments(
        segments = listOf(
            SoldFastTextSegment(text = display.text, fontSize = 14f, color = color),
            SoldFastTextSegment(text = display.symbol + soldBigMoneyName(display.money) + "元", fontSize = 14f, color = color, gapBeforeDp = 3f)
        ),
        bold = true,
        autoShrink = true
    )
}

@Composable
private fun SoldBigTextPartsRow(head: List<String>, tail: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each head item gets a separator after it, so head ["a", "b"] with tail "c" reads a | b |
        // c. An empty head leaves only the tail.
        head.forEach {
            SoldBigInfoText(it)
            SoldBigSepLine()
        }
        // The tail takes the remaining width and is ellipsized within it.
        SoldBigInfoText(tail, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun SoldBigInfoText(text: String, modifier: Modifier = Modifier) {
    // 12 sp grey info text, ellipsized by default.
    SoldFastText(text, fontSize = 12f, color = colorResource(R.color.color_8B8B8B), modifier = modifier)
}

@Composable
private fun SoldBigPriceText(text: String, fontSize: Float, color: Color, modifier: Modifier = Modifier) {
    // Bold and never ellipsized; it is shrunk to fit instead.
    SoldFastText(text, fontSize = fontSize, color = color, bold = true, ellipsize = false, autoShrink = true, modifier = modifier)
}

@Composable
private fun SoldBigSepLine() {
    BillItemSepLine()
}

@Composable
private fun SoldBigSmallLabel(
    text: String,
    color: Color,
    topPadding: Dp
) {
    // A fixed 86 × 15 dp grey pill matching the thumbnail column's width.
    Box(
        modifier = Modifier
            .padding(top = topPadding)
            .size(width = 86.dp, height = 15.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        SoldFastText(
            text = text,
            fontSize = 10f,
            color = color,
            modifier = Modifier.fillMaxWidth(),
            bold = true,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun SoldBigTriangleTag(
    bgRes: Int,
    text: String,
    boxModifier: Modifier,
    textModifier: Modifier
) {
    // 三角标签：Box + 背景图 + 文字
    Box(
        modifier = boxModifier.size(27.5.dp),
        contentAlignment = androidx.compose.ui.Alignment.TopStart
    ) {
        // The background image and the text share the 27.5 dp box, and the text's own modifier
        // positions it.
        SoldAnyImage(
            bgRes,
            null,
            Modifier.size(27.5.dp)
        )
        // Drawn after the image, so it sits on top, and not ellipsized.
        SoldFastText(
            text = text,
            fontSize = 11f,
            color = Color.White,
            modifier = textModifier,
            bold = true,
            ellipsize = false
        )
    }
}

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
    // The nominal size passes through the display service before being used as sp.
    val sp = getDisplayService().getFontSize(fontSize)
    val textSizePx = with(density) { sp.sp.toPx() }
    // The line height equals the text size, so 12 sp at density 3 and font scale 1 lays out 36 px
    // tall.
    val lineHeightPx = with(density) { sp.sp.toPx() }

    // One paint per size, colour and weight; the draw code copies it when it has to shrink.
    val paint = remember(textSizePx, color, bold) {
        TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            this.textSize = textSizePx
            this.color = color.toArgb()
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    // Rebuilt when the draw size or any key changes. With autoShrink, text wider than the slot is
    // scaled down: 150 px of text in a 120 px slot draws at 0.8 of the size. Otherwise the scale
    // stays 1.
    val onDraw = remember<CacheDrawScope.() -> DrawResult>(paint, text, autoShrink, ellipsize, textAlign) {
        {
            val maxWidth = size.width.coerceAtLeast(0f)
            val originalWidth = paint.measureText(text)
            val scaleToFit = when {
                autoShrink && originalWidth > maxWidth && originalWidth > 0f ->
                    (maxWidth / originalWidth).coerceIn(0f, 1f)
                else -> 1f
            }
            val drawPaint = if (scaleToFit < 1f) {
                TextPaint(paint).also { it.textSize = paint.textSize * scaleToFit }
            } else {
                paint
            }
            // Only without autoShrink, and with ellipsize set, is the text cut to the slot width
            // with a trailing ellipsis, measured with the unshrunk paint.
            val drawText = if (autoShrink || !ellipsize) {
                text
            } else {
                TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END).toString()
            }
            val textWidth = drawPaint.measureText(drawText)
            // Center and End/Right offset the text by the free space, never below 0. Start, Left
            // and any other value draw from 0.
            val x = when (textAlign) {
                TextAlign.Center -> ((maxWidth - textWidth) / 2f).coerceAtLeast(0f)
                TextAlign.End, TextAlign.Right -> (maxWidth - textWidth).coerceAtLeast(0f)
                else -> 0f
            }
            val fm = drawPaint.fontMetrics
            val textHeight = -fm.ascent + fm.descent
            // The baseline centres the glyph box vertically. With height 36, ascent −28 and
            // descent 8, the box is 36 tall and y is 28.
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
                // Measurement always uses the full-size paint, so a shrunk or ellipsized draw
                // still reports the natural width, capped by the constraints.
                val textWidth = paint.measureText(text)
                // Rounds up so a fractional width such as 100.4 gets 101px and is neither shrunk
                // nor ellipsized slightly.
                val width = ceil(textWidth).toInt()
                    .coerceAtLeast(0)
                    .coerceIn(constraints.minWidth, constraints.maxWidth)
                // The height is the line height, at least 1 px, clamped to the constraints.
                val height = lineHeightPx.toInt()
                    .coerceAtLeast(1)
                    .coerceIn(constraints.minHeight, constraints.maxHeight)
                return layout(width, height) {}
            }
        }
    }

    // A content-less Layout whose size comes from the policy and whose pixels come from the draw
    // cache.
    Layout(content = {}, modifier = drawModifier, measurePolicy = measurePolicy)
}

@Composable
internal fun SoldFastSegments(
    segments: List<SoldFastTextSegment>,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    autoShrink: Boolean = false
) {
    val density = LocalDensity.current
    // Paints are rebuilt only when the segment list, density or bold flag changes. A segment is
    // bold when either the segment or the whole call asks for it.
    val preparedSegments = remember(segments, density, bold) {
        segments.map { segment ->
            val fontSizePx = with(density) { getDisplayService().getFontSize(segment.fontSize).sp.toPx() }
            SoldPreparedTextSegment(
                text = segment.text,
                paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                    textSize = fontSizePx
                    color = segment.color.toArgb()
                    typeface = if (bold || segment.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                },
                gapBeforePx = with(density) { segment.gapBeforeDp.dp.toPx() }
            )
        }
    }
    // The natural width sums each gap and text width, for example 42 px + a 9 px gap + 84 px = 135
    // px.
    val measuredWidth = preparedSegments.fold(0.0) { acc, segment ->
        acc + (segment.gapBeforePx + segment.paint.measureText(segment.text)).toDouble()
    }
    val intrinsicWidthPx = measuredWidth.toFloat().coerceAtLeast(1f)
    // The width is rounded up, so 100.4 px reports 101 rather than 100, and a slot of that width
    // never triggers a tiny rescale or an ellipsis.
    val intrinsicWidth = ceil(intrinsicWidthPx).toInt().coerceAtLeast(1)
    // The height is the largest text size in pixels, rounded, or 1 when there are no segments.
    val intrinsicHeight = preparedSegments.maxOfOrNull { it.paint.textSize }?.roundToInt()?.coerceAtLeast(1) ?: 1
    Layout(
        modifier = modifier.drawWithCache {
            // With autoShrink, text wider than the available width is scaled down proportionally.
            val drawScale = if (!autoShrink || intrinsicWidthPx <= size.width || intrinsicWidthPx <= 0f) {
                1f
            } else {
                (size.width / intrinsicWidthPx).coerceIn(0f, 1f)
            }
            // The scale above, such as 108 / 135 = 0.8 for 135 px of segments in a 108 px slot, is
            // applied to every text size and gap alike.
            val drawSegments = if (drawScale >= 1f) {
                preparedSegments
            } else {
                preparedSegments.map { segment ->
                    SoldPreparedTextSegment(
                        segment.text,
                        TextPaint(segment.paint).apply {
                            textSize = segment.paint.textSize * drawScale
                        },
                        segment.gapBeforePx * drawScale
                    )
                }
            }
            onDrawBehind {
                var currentX = 0f
                drawSegments.forEach { segment ->
                    currentX += segment.gapBeforePx
                    val availableWidth = size.width - currentX
                    // A segment starting at or beyond the right edge is skipped.
                    if (availableWidth <= 0f) return@forEach

                    // Without autoShrink, each segment is ellipsized to the width left after the
                    // segments before it.
                    val drawText = if (autoShrink) {
                        segment.text
                    } else {
                        TextUtils.ellipsize(
                            segment.text,
                            segment.paint,
                            availableWidth,
                            TextUtils.TruncateAt.END
                        ).toString()
                    }
                    // With height 42, ascent −34 and descent 9, the baseline is (42 + 34 − 9) / 2
                    // = 33.5.
                    val fontMetrics = segment.paint.fontMetrics
                    // Baseline that centres the text vertically.
                    val textBaseline = (size.height - fontMetrics.ascent - fontMetrics.descent) / 2f
                    drawContext.canvas.nativeCanvas.drawText(
                        drawText,
                        currentX,
                        textBaseline,
                        segment.paint
                    )
                    // The next segment starts right after the width actually drawn, so an
                    // ellipsized segment leaves no gap.
                    currentX += segment.paint.measureText(drawText)
                }
            }
        }
    ) { _, constraints ->
        layout(
            width = intrinsicWidth.coerceIn(constraints.minWidth, constraints.maxWidth),
            height = intrinsicHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
        ) {}
    }
}

@Composable
internal fun SoldFastRate(
    value: Int,
    modifier: Modifier = Modifier,
    iconSize: Float = 11f
) {
    // Forwards to FastStarRate, with an icon size of 11 by default.
    FastStarRate(
        value = value,
        modifier = modifier,
        iconSize = iconSize
    )
}

/**
 * Returns the lirun display when it is shown, otherwise the yingli display when that is shown,
 * otherwise null. Both are computed on every call.
 */
private fun getSoldBigPrimaryProfitDisplay(item: Bill, memberRole: String): CommonProfitDisplay? {
    val profit = getBookBillItemService().getLirunDisplay(item, memberRole)
    val diff = getBookBillItemService().getYingliDisplay(item, memberRole)
    if (profit.show) {
        return profit
    }
    if (diff.show) {
        return diff
    }
    return null
}

/**
 * Non-numeric stars count as 0 and the result is clamped: "3" gives 3, "7" gives 5, and "-1" and
 * "x" give 0.
 */
private fun getSoldBigStarCount(item: Bill): Int = (item.carStar.toIntOrNull() ?: 0).coerceIn(0, 5)

/**
 * A zero value shows its name, or "--" when the name is blank. A non-zero value shows its trimmed
 * name unless that is empty or "--", in which case it shows the formatted number; 12.5 with a
 * blank name gives "12.5".
 */
private fun soldBigMoneyName(money: MoneyInfo): String {
    if (money.value == 0.0) {
        return money.name.ifBlank { "--" }
    }
    val text = money.name.trim()
    return if (text.isNotEmpty() && text != "--") text else soldBigFormatNumber(money.value)
}

/**
 * Whole values drop the decimal, so 12.0 gives "12". Other values lose any trailing zeros and a
 * trailing dot.
 */
private fun soldBigFormatNumber(value: Double): String {
    return if (value == value.toLong().toDouble()) {
        value.toLong().toString()
    } else {
        value.toString().trimEnd('0').trimEnd('.')
    }
}

/**
 * The assessor wins, then the exit person, then the pickup person, the same precedence the rows
 * use.
 */
private fun soldBigGetCarPerson(item: Bill): String {
    if (item.assessStatus != 0) return item.assessPerson
    if (item.exitStatus != 0) return item.exitPerson
    return item.getcarPerson
}

/**
 * A name longer than four characters becomes its first three plus "...". A five-character name
 * therefore shows three characters and the dots, while a four-character name is unchanged.
 */
private fun soldBigPersonShort(name: String): String {
    return if (name.length > 4) name.take(3) + "..." else name
}

/**
 * Resolves the role through the service and is true for exactly two role strings.
 */
internal fun isSoldBigManagerRole(item: Bill, memberRole: String): Boolean {
    val role = getBookBillItemService().resolveBookRole(item, memberRole)
    return role == "管理员" || role == "合伙人"
}

/**
 * All items but the last become the head. A one-item list gives an empty head, and the tail helper
 * below then returns that item.
 */
private fun getSoldBigInfosHeadList(item: Bill): List<String> {
    val infos = getBookBillItemService().getInfosList(item)
    return if (infos.size > 1) infos.dropLast(1) else emptyList()
}

/**
 * The last item, or "" when the list is empty.
 */
private fun getSoldBigInfosTailText(item: Bill): String {
    val infos = getBookBillItemService().getInfosList(item)
    return infos.lastOrNull().orEmpty()
}

/**
 * Same split as getSoldBigInfosHeadList, applied to getInfos1List.
 */
private fun getSoldBigInfos1HeadList(item: Bill): List<String> {
    val infos = getBookBillItemService().getInfos1List(item)
    return if (infos.size > 1) infos.dropLast(1) else emptyList()
}

private fun getSoldBigInfos1TailText(item: Bill): String {
    val infos = getBookBillItemService().getInfos1List(item)
    return infos.lastOrNull().orEmpty()
}

/**
 * The text before the first space: "A B" gives "A", text without a space comes back whole, and ""
 * stays "".
 */
private fun String.soldBigDatePart(): String = split(" ").firstOrNull().orEmpty()

@JvmName("soldBigDatePartOf") private fun soldBigDatePart(value: String): String = value.soldBigDatePart()
