package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import cn.valrorio.common.models.Bill
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Draws the bitmap center-cropped so that it fills the whole draw area.
private fun buildThumbnailDrawResult(
    imageBitmap: MutableState<ImageBitmap?>,
    cacheDrawScope: CacheDrawScope
): DrawResult {
    // The state is read in the cache block, so a new bitmap rebuilds the draw result.
    val bitmap = imageBitmap.value
    return cacheDrawScope.onDrawBehind {
        // The zero-size guard keeps targetRatio from dividing by zero.
        if (bitmap != null && size.width > 0f && size.height > 0f) {
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            val imageRatio = bitmapWidth.toFloat() / bitmapHeight.toFloat()
            val targetRatio = size.width / size.height
            val intrinsicSize: IntSize
            val srcOffset: IntOffset

            // The source is wider than the target, so crop its width. A 400x200 bitmap in a
            // 100x100 area gives cropWidth 200 and cropX 100.
            if (imageRatio > targetRatio) {
                // At least 1 keeps the source rectangle from being empty.
                val cropWidth = (bitmapHeight * targetRatio).roundToInt().coerceAtLeast(1)
                // Rounding can make the crop wider than the bitmap, so the offset is held at 0 or
                // more.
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
 * The key includes the target size, so each size of one model is cached separately.
 */
private fun stockAsyncCacheKey(
    model: Any?,
    targetWidthPx: Int,
    targetHeightPx: Int
): String = "$model#${targetWidthPx}x$targetHeightPx"

/**
 * Every cache access locks the same map.
 */
private fun getCachedStockAsyncBitmap(cacheKey: String): ImageBitmap? =
    synchronized(stockAsyncBitmapCache) { stockAsyncBitmapCache[cacheKey] }

private fun putStockAsyncBitmap(cacheKey: String, image: ImageBitmap) {
    synchronized(stockAsyncBitmapCache) {
        stockAsyncBitmapCache.put(cacheKey, image)
    }
}

/**
 * A missing or non-numeric value gives 0, and "7" gives 5.
 */
private fun getStockStarCount(item: Bill): Int = item.carStar.toIntOrNull()?.coerceIn(0, 5) ?: 0

private fun String.datePart(): String = split(" ").firstOrNull().orEmpty()

// Parses "RRGGBB" (opaque) or "AARRGGBB"; anything else yields Color.Unspecified.
private fun colorFromHex(value: String): Color {
    val normalized = value.trim().removePrefix("#")
    val argbValue = normalized.toLongOrNull(16) ?: return Color.Unspecified
    return when (normalized.length) {
        // Six digits carry no alpha, so full opacity is ORed in.
        6 -> Color(argbValue or 0xFF000000)
        8 -> Color(argbValue)
        else -> Color.Unspecified
    }
}
