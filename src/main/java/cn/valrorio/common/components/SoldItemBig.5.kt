package cn.valrorio.common.components

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Scale

// The sold-car thumbnail composable: it loads a bitmap through an in-memory cache,
// keeps the load state, and draws the picture behind its content.
//
// Helpers declared elsewhere in this file:
//   private fun soldAsyncCacheKey(model: Any, widthPx: Int, heightPx: Int): String
//   private fun getCachedSoldAsyncBitmap(cacheKey: String): ImageBitmap?
//   private fun putSoldAsyncBitmap(cacheKey: String, bitmap: ImageBitmap)
//   fun drawSoldBehind(bitmap: ImageBitmap?, scope: DrawScope)
internal val SoldCarThumbnailMeasurePolicy: MeasurePolicy = MeasurePolicy { _, constraints ->
    val minWidth = if (constraints.hasBoundedWidth) constraints.minWidth else 0
    // An unbounded axis uses its minimum, so the size is always the minimum constraint (0 if
    // unbounded). The caller's modifier sets the real size.
    val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else minWidth
    val minHeight = if (constraints.hasBoundedHeight) constraints.minHeight else 0
    val maxHeight = if (constraints.hasBoundedHeight) constraints.maxHeight else minHeight
    layout(
        width = minWidth.coerceIn(minWidth, maxWidth),
        height = minHeight.coerceIn(minHeight, maxHeight)
    ) {}
}

@Composable
fun SoldCarThumbnail(
    src: Any,
    width: Dp = 86.dp,
    height: Dp = 64.5.dp,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // For example, 64.5.dp at density 2 gives 129 px.
    val widthPx = with(density) { width.roundToPx() }
    val heightPx = with(density) { height.roundToPx() }
    val cacheKey = remember(src, widthPx, heightPx) { soldAsyncCacheKey(src, widthPx, heightPx) }

    // The state starts from the cache, so a hit is drawn on the first frame without starting a
    // load.
    val bitmapState = remember(cacheKey) { mutableStateOf(getCachedSoldAsyncBitmap(cacheKey)) }
    val failedState = remember(cacheKey) { mutableStateOf(false) }

    // A load starts only while there is no bitmap and no recorded failure. After a failure it is
    // not retried until cacheKey changes, because that resets both states.
    if (bitmapState.value == null && !failedState.value) {
        LaunchedEffect(context, src, widthPx, heightPx, cacheKey) {
            // The cache is checked again because another thumbnail with the same key may have
            // filled it since this composition ran.
            val cached = getCachedSoldAsyncBitmap(cacheKey)
            if (cached != null) {
                bitmapState.value = cached
                failedState.value = false
                return@LaunchedEffect
            }
            var bitmap = loadSoldBitmap(context = context, widthPx = widthPx, heightPx = heightPx, data = src)
            // Retry without the query string, except for video-frame URLs
            if (bitmap == null && src is String && src.contains("?") && !src.contains("x-oss-process=video")) {
                // The fallback result is still stored under the original key, so "a.jpg?w=1" and
                // its retry share one cache entry.
                bitmap = loadSoldBitmap(context = context, widthPx = widthPx, heightPx = heightPx, data = src.substringBefore("?"))
            }
            if (bitmap != null) {
                putSoldAsyncBitmap(cacheKey, bitmap)
                bitmapState.value = bitmap
                failedState.value = false
            } else {
                failedState.value = true
            }
        }
    }

    Layout(
        content = {},
        modifier = modifier
            .background(colorResource(R.color.color_F0F0F0))
            .drawWithCache {
                // Reading the state inside drawWithCache redraws when the bitmap arrives, without
                // a new layout.
                val bitmap = bitmapState.value
                onDrawBehind { drawSoldBehind(bitmap, this) }
            },
        measurePolicy = SoldCarThumbnailMeasurePolicy,
    )
}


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
    // Results that are not a BitmapDrawable count as a failure.
    return (drawable as? BitmapDrawable)?.bitmap?.asImageBitmap()
}
