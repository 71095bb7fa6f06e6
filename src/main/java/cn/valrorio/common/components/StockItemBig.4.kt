package cn.valrorio.common.components

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlin.math.roundToInt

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
    val result = Coil.imageLoader(context).execute(request)
    // Only BitmapDrawable results give a bitmap; any other drawable is treated as a failure.
    return (result as? SuccessResult)
        ?.drawable
        ?.let { drawable ->
            (drawable as? BitmapDrawable)?.bitmap?.asImageBitmap()
        }
}

private fun drawStockAsyncBitmap(
    bitmap: ImageBitmap?,
    contentScale: ContentScale,
    drawScope: DrawScope,
) {
    // With no bitmap yet, nothing is drawn.
    if (bitmap == null) return
    val source = Size(bitmap.width.toFloat(), bitmap.height.toFloat())
    val desired = contentScale.computeScaleFactor(source, drawScope.size)
    val scaledWidth = source.width * desired.scaleX
    val scaledHeight = source.height * desired.scaleY
    // Centers the scaled image. E.g. a 128x128 bitmap with Fit in a 200x100 area scales by 100/128
    // to 100x100, giving offsetX 50 and offsetY 0.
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

@Composable
private fun StockAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current
    val cacheKey = remember(model) {
        // The key's 128x128 matches the request size used when loading.
        stockAsyncCacheKey(model, 128, 128)
    }
    val bitmap = remember(cacheKey) {
        mutableStateOf(getCachedStockAsyncBitmap(cacheKey))
    }
    val failed = remember(cacheKey) {
        mutableStateOf(false)
    }
    // Once a load fails, this key is not retried until the cache key changes.
    if (bitmap.value == null && !failed.value) {
        LaunchedEffect(context, model, cacheKey) {
            // Checked again inside the effect because the shared cache may have been filled after
            // composition.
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
                if (model is String && model.contains("?") && !model.contains("x-oss-process=video")) {
                    // Everything from the first "?" is dropped, e.g. "a.jpg?w=1" becomes "a.jpg".
                    loadStockAsyncBitmap(context, model.substringBefore("?"))
                } else {
                    null
                }
            }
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
            // Reading the state here rebuilds the draw cache when a bitmap arrives, without
            // recomposing the layout.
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
            // The size is always the minimum constraints, so with no sizing modifier the image can
            // measure to zero.
            MeasurePolicy { _, constraints ->
                val width = if (constraints.hasFixedWidth) constraints.minWidth else constraints.minWidth
                val height = if (constraints.hasFixedHeight) constraints.minHeight else constraints.minHeight
                layout(width, height) {}
            }
        },
    )
}
