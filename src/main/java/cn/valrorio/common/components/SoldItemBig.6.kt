package cn.valrorio.common.components

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

// Draws the bitmap center-cropped to fill the whole draw area.
private fun DrawScope.drawSoldThumbnail(bitmap: ImageBitmap?) {
    // A zero side would make dstRatio zero or infinite.
    if (bitmap == null || size.width <= 0f || size.height <= 0f) return

    val srcRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
    val dstRatio = size.width / size.height

    var srcX = 0
    var srcY = 0
    var srcW = bitmap.width
    var srcH = bitmap.height

    // When the source is wider than the target, keep its full height and crop the width. For
    // example, a 400x200 bitmap drawn into 100x100 gives srcW 200 and srcX 100.
    if (srcRatio > dstRatio) {
        srcW = (bitmap.height * dstRatio).roundToInt().coerceAtLeast(1)
        srcX = ((bitmap.width - srcW) / 2).coerceAtLeast(0)
    } else {
        srcH = (bitmap.width / dstRatio).roundToInt().coerceAtLeast(1)
        srcY = ((bitmap.height - srcH) / 2).coerceAtLeast(0)
    }

    drawImage(
        image = bitmap,
        srcOffset = IntOffset(srcX, srcY),
        srcSize = IntSize(srcW, srcH),
        dstOffset = IntOffset.Zero,
        dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt())
    )
}

/**
 * Pixel size is part of the key, so one model at two sizes keeps two bitmaps.
 */
private fun soldAsyncCacheKey(model: Any?, widthPx: Int, heightPx: Int): String = "$model#${widthPx}x$heightPx"

private fun getCachedSoldAsyncBitmap(cacheKey: String): ImageBitmap? = synchronized(soldAsyncBitmapCache) {
    soldAsyncBitmapCache.get(cacheKey)
}

private fun putSoldAsyncBitmap(cacheKey: String, bitmap: ImageBitmap) {
    synchronized(soldAsyncBitmapCache) {
        soldAsyncBitmapCache.put(cacheKey, bitmap)
    }
}
