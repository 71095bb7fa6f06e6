package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun readSoldAsyncBitmap(state: MutableState<ImageBitmap?>): ImageBitmap? {
    return state.value
}

private fun readSoldAsyncFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSoldAsyncFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun buildSoldAsyncDrawCache(
    state: MutableState<ImageBitmap?>,
    scale: ContentScale,
    scope: CacheDrawScope
): DrawResult {
    // The bitmap is read once when the cache is built, and the draw lambda reuses it.
    val bitmap = readSoldAsyncBitmap(state)
    return scope.onDrawBehind {
        drawSoldAsyncBitmap(bitmap, scale, this)
    }
}

// Crop draws the centred part of the bitmap over the whole area; any other scale draws
// the whole bitmap fitted and centred.
private fun drawSoldAsyncBitmap(bitmap: ImageBitmap?, scale: ContentScale, scope: DrawScope) {
    with(scope) {
        // A zero-sized canvas would give an infinite or NaN ratio, so nothing is drawn.
        if (bitmap == null || size.width <= 0f || size.height <= 0f) return
        val bitmapRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        val canvasRatio = size.width / size.height
        when (scale) {
            ContentScale.Crop -> {
                val srcWidth: Int
                val srcHeight: Int
                val srcX: Int
                val srcY: Int
                // Crop example: a 400x200 bitmap on a 100x100 canvas takes a 200x200 source square
                // at x 100, so the left and right edges are cut off.
                if (bitmapRatio > canvasRatio) {
                    srcHeight = bitmap.height
                    // Kept at least 1 so a very thin canvas still gives a non-empty source
                    // rectangle.
                    srcWidth = (srcHeight * canvasRatio).roundToInt().coerceAtLeast(1)
                    srcX = ((bitmap.width - srcWidth) / 2).coerceAtLeast(0)
                    srcY = 0
                } else {
                    srcWidth = bitmap.width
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
                // Fit example: a 400x200 bitmap on a 100x100 canvas scales by 0.25 to 100x50 and
                // is drawn at top 25.
                val scaleFactor = if (bitmapRatio > canvasRatio) {
                    size.width / bitmap.width.toFloat()
                } else {
                    size.height / bitmap.height.toFloat()
                }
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

private fun readSoldResourceBitmap(state: MutableState<ImageBitmap?>): ImageBitmap? {
    return state.value
}

@Composable
private fun SoldResourceImage(
    resId: Int,
    contentDescription: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    val context = LocalContext.current
    val cacheKey = soldResourceCacheKey(context, resId)
    // Starts from the cached bitmap so a hit shows at once; a new key starts a new state.
    val imageBitmap = remember(cacheKey) {
        mutableStateOf(getCachedSoldResourceBitmap(cacheKey))
    }
    LaunchedEffect(context, cacheKey, resId) {
        // Loads only when the cache gave nothing.
        if (readSoldResourceBitmap(imageBitmap) == null) {
            // Decoding runs off the main thread.
            val bitmap = withContext(Dispatchers.Default) {
                loadSoldResourceBitmap(context, resId)
            }
            writeSoldResourceBitmap(imageBitmap, bitmap)
        }
    }
    val resolvedBitmap = imageBitmap.value
    Box(modifier = modifier) {
        // Until the bitmap arrives, only the empty Box is laid out, so the modifier still sets the
        // size.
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
