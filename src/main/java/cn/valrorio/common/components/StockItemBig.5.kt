package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

// Shows a drawable resource as a bitmap, taken from the cache when present and
// otherwise decoded off the main thread.
@Composable
private fun StockResourceImage(
    resId: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    val context = LocalContext.current
    val cacheKey = stockResourceCacheKey(context, resId)
    // Keyed on cacheKey so a different resource or context starts from its own cached bitmap
    // rather than the previous one's state.
    var bitmap by remember(cacheKey) {
        mutableStateOf(getCachedStockResourceBitmap(cacheKey))
    }
    LaunchedEffect(context, cacheKey, resId) {
        // Decoding is skipped when the cache already supplied a bitmap.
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
        // Until loading finishes the Box still takes the modifier's size but draws nothing.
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
    // A zero-size area would divide by zero in targetRatio.
    if (bitmap == null || size.width <= 0f || size.height <= 0f) return
    val imageRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
    val targetRatio = size.width / size.height
    when (contentScale) {
        ContentScale.Crop -> {
            val srcWidth: Int
            val srcHeight: Int
            val srcX: Int
            val srcY: Int
            // Wider image than target: keep full height and crop the sides. For a 400x200 bitmap
            // in a 100x100 area, srcWidth is 200 and srcX is 100.
            if (imageRatio > targetRatio) {
                srcHeight = bitmap.height
                // At least 1 so the source rectangle never becomes empty.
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
            // Scale by whichever side limits the fit. For a 400x200 bitmap in 100x100, scale is
            // 0.25, giving 100x50 drawn at dstY 25.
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
