package cn.valrorio.common.components

import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Scale

@Composable
private fun StockFastRate(
    value: Int,
    modifier: Modifier = Modifier
) {
    FastStarRate(value, modifier, 11.dp)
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
    // At density 2.0, 86.dp becomes 172 px and 64.5.dp becomes 129 px, which is the size requested
    // from the loader.
    val widthPx = with(density) { width.roundToPx() }
    val heightPx = with(density) { height.roundToPx() }
    // The key includes the pixel size, so the same source requested at different sizes is decoded
    // and cached separately.
    val cacheKey = remember(src, widthPx, heightPx) {
        stockAsyncCacheKey(src, widthPx, heightPx)
    }
    var bitmap by remember(cacheKey) { mutableStateOf(getCachedStockAsyncBitmap(cacheKey)) }
    var failed by remember(cacheKey) { mutableStateOf(false) }

    // Once loading has failed, it is not retried until the cache key changes.
    if (bitmap == null && !failed) {
        LaunchedEffect(context, src, widthPx, heightPx, cacheKey) {
            suspend fun load(data: Any): ImageBitmap? {
                val request = ImageRequest.Builder(context)
                    .data(data)
                    .size(widthPx, heightPx)
                    .scale(Scale.FILL)
                    .allowHardware(false)
                    .crossfade(false)
                    .build()
                val image = Coil.imageLoader(context).execute(request)
                // A failed request, or a drawable that is not a BitmapDrawable, gives null and
                // counts as a failure.
                val drawable = (image as? SuccessResult)?.drawable as? BitmapDrawable
                return drawable?.bitmap?.asImageBitmap()
            }

            // Checks the cache again, since another thumbnail with the same key may have filled it
            // after the remembered read.
            val cachedBitmap = getCachedStockAsyncBitmap(cacheKey)
            if (cachedBitmap != null) {
                bitmap = cachedBitmap
                failed = false
                return@LaunchedEffect
            }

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

    // The layout takes its minimum constraints, so its size must come from the modifier; width and
    // height only size the request.
    Layout(
        content = {},
        modifier = modifier
            .background(
                colorResource(R.color.color_F0F0F0)
            )
            .drawWithCache {
                onDrawBehind {
                    // The bitmap is stretched to the drawn size; until it loads, only the grey
                    // background shows.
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
