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

private val soldResourceBitmapCache = object : LruCache<String, ImageBitmap>(12 * 1024 * 1024) {
    // Cost is in bytes at 4 bytes per ARGB pixel, matching the byte capacity. Long math with a
    // clamp keeps huge images from overflowing Int.
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        (value.width.toLong() * value.height * 4).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

private val soldAsyncBitmapCache = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        (value.width.toLong() * value.height * 4).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

// One lock object per cache key, so concurrent callers decode each resource only once.
private val soldResourceDecodeLocks = ConcurrentHashMap<String, Any>()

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

suspend fun preloadSoldItemResources(context: Context) {
    val appContext = context.applicationContext
    // Decode on the default dispatcher; failures for single resources are ignored.
    withContext(Dispatchers.Default) {
        soldItemResourceIds.forEach { resId ->
            runCatching {
                loadSoldResourceBitmap(appContext, resId)
            }
        }
    }
}

private fun soldResourceCacheKey(context: Context, @DrawableRes resId: Int): String {
    val config = context.resources.configuration
    // Density and uiMode are part of the key, so a configuration change decodes the matching
    // resource variant instead of reusing a stale one.
    return "$resId:${config.densityDpi}:${config.uiMode}"
}

private fun getCachedSoldResourceBitmap(cacheKey: String): ImageBitmap? =
    synchronized(soldResourceBitmapCache) {
        soldResourceBitmapCache.get(cacheKey)
    }

internal fun loadSoldResourceBitmap(context: Context, @DrawableRes resId: Int): ImageBitmap {
    val key = soldResourceCacheKey(context, resId)
    getCachedSoldResourceBitmap(key)?.let { return it }
    val lock = soldResourceDecodeLocks.getOrPut(key) { Any() }
    try {
        synchronized(lock) {
            // Checked again under the lock because another caller may have decoded and cached this
            // key while this one waited.
            getCachedSoldResourceBitmap(key)?.let { return it }
            val bitmap = decodeSoldResourceBitmap(context, resId)
            synchronized(soldResourceBitmapCache) {
                soldResourceBitmapCache.put(key, bitmap)
            }
            return bitmap
        }
    } finally {
        // The two-argument remove drops the entry only while it still maps to this lock, so a
        // newer lock created by a late caller is never removed here.
        soldResourceDecodeLocks.remove(key, lock)
    }
}

private fun decodeSoldResourceBitmap(context: Context, @DrawableRes resId: Int): ImageBitmap {
    val resources = context.resources
    val (targetWidth, targetHeight) = soldResourceTargetSize(resId)
    val density = resources.displayMetrics.density
    // At least 1 pixel, so the sampling loop below cannot keep doubling forever.
    val requestedWidth = (targetWidth * density).toInt().coerceAtLeast(1)
    val requestedHeight = (targetHeight * density).toInt().coerceAtLeast(1)

    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This pass reads only the dimensions into bounds and allocates no pixels.
    BitmapFactory.decodeResource(resources, resId, bounds)

    var sampleSize = 1
    // Doubles the power-of-two sample size while the result stays at least the requested size.
    // Example: a 400x400 source with 90x90 requested gives 4, decoding 100x100.
    while (
        bounds.outWidth / (sampleSize * 2) >= requestedWidth &&
        bounds.outHeight / (sampleSize * 2) >= requestedHeight
    ) {
        sampleSize *= 2
    }

    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    val bitmap = BitmapFactory.decodeResource(resources, resId, options)
        ?: throw IllegalArgumentException("Unable to decode sold resource $resId")
    return bitmap.asImageBitmap()
}

/**
 * Sizes are in dp; unlisted resources default to 60x60.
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
