/*
 * Shows an image in a box that is sized, given rounded corners and filled with a background
 * colour, and loads the image with Coil's AsyncImage. When processLongImage is set and the source
 * is a String without "x-oss-process=video", a top-cropped thumbnail is first built on the IO
 * dispatcher at the box's pixel size, and nothing is drawn until it is ready. The request is built
 * from currentUrl. On a load error the code falls back to the raw src, then to the URL with its
 * query string removed, and only after that calls onError.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.utils.prepareTopCroppedLongImageThumbnail
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ImageThumb(
    src: Any,
    modifier: Modifier = Modifier,
    imageWidth: Dp = Dp.Unspecified,
    imageHeight: Dp = Dp.Unspecified,
    imageBorderRadius: Dp = 0.dp,
    objectFit: ContentScale = ContentScale.Crop,
    imageBackgroundColor: Color = Color.Unspecified,
    onComplete: (() -> Unit)? = null,
    onError: (() -> Unit)? = null,
    processLongImage: Boolean = false
) {
    // Color.Unspecified means the caller chose no colour, so the colour resource is used instead.
    val bgColor = if (imageBackgroundColor != Color.Unspecified) {
        imageBackgroundColor
    } else {
        colorResource(id = R.color.color_F0F0F0)
    }
    val context = LocalContext.current
    val density = LocalDensity.current
    // When processLongImage is set, this starts as null so no image shows before the thumbnail is
    // prepared. The src and processLongImage keys reset it when either one changes.
    var preparedSrc by remember(src, processLongImage) {
        mutableStateOf<Any?>(if (processLongImage) null else src)
    }

    // Width and height are applied before clip and background, so the rounded clip and the colour
    // cover the sized box.
    val sizedModifier = if (imageWidth != Dp.Unspecified) modifier.width(imageWidth) else modifier
    val finalModifier = (if (imageHeight != Dp.Unspecified) sizedModifier.height(imageHeight) else sizedModifier)
        .clip(RoundedCornerShape(imageBorderRadius))
        .background(bgColor)

    BoxWithConstraints(
        modifier = finalModifier,
        contentAlignment = Alignment.Center
    ) {
        // An explicit size wins, then a finite constraint, then a fixed fallback. For example,
        // with no imageWidth inside a horizontally scrolling parent, the target width is 1024.dp.
        val resolvedWidth = when {
            imageWidth != Dp.Unspecified -> imageWidth
            maxWidth != Dp.Infinity -> maxWidth
            else -> 1024.dp
        }
        val resolvedHeight = when {
            imageHeight != Dp.Unspecified -> imageHeight
            maxHeight != Dp.Infinity -> maxHeight
            else -> 768.dp
        }

        // At density 2.0, 1024.dp becomes 2048 px. The minimum of 1 keeps a zero-sized box from
        // asking for a 0-pixel thumbnail.
        val targetWidthPx = with(density) { resolvedWidth.roundToPx().coerceAtLeast(1) }
        val targetHeightPx = with(density) { resolvedHeight.roundToPx().coerceAtLeast(1) }

        // Runs again whenever the source, the flag or either pixel target changes.
        LaunchedEffect(src, processLongImage, targetWidthPx, targetHeightPx) {
            val sourceString = src as? String
            if (processLongImage && sourceString != null && !sourceString.contains("x-oss-process=video")) {
                // Clearing first hides the previous thumbnail while the new one is being prepared.
                preparedSrc = null
                preparedSrc = withContext(Dispatchers.IO) {
                    prepareTopCroppedLongImageThumbnail(
                        context,
                        sourceString,
                        targetWidthPx,
                        targetHeightPx
                    )
                }.displaySource
            } else {
                preparedSrc = src
            }
        }
        
        // retryCount and currentUrl are reset together whenever src or preparedSrc changes, so
        // each new source gets a fresh set of fallback attempts.
        val retryCount = remember(src, preparedSrc) { mutableIntStateOf(0) }

        // 使用状态变量来跟踪当前 URL，用于错误重试
        val currentUrl = remember(src, preparedSrc) {
            mutableStateOf(preparedSrc)
        }

        // 当 URL 变化时更新 request
        val request = remember(currentUrl.value, context, imageWidth, imageHeight, processLongImage, targetWidthPx, targetHeightPx, density) {
            val url = currentUrl.value
            // A null URL gives a null request, so the box shows only its background until
            // preparation finishes.
            if (url == null) {
                null
            } else {
                val builder = ImageRequest.Builder(context)
                    .data(url)
                    .crossfade(120)

                // Long images are decoded at exactly the box size with FIT. The memory cache and
                // hardware bitmaps are turned off for them.
                if (processLongImage) {
                    builder.size(targetWidthPx, targetHeightPx)
                    builder.scale(Scale.FIT)
                    builder.precision(Precision.EXACT)
                    builder.memoryCachePolicy(CachePolicy.DISABLED)
                    builder.allowHardware(false)
                } else {
                    // A size is set only when both dimensions are known; otherwise Coil picks the
                    // size itself.
                    if (imageWidth != Dp.Unspecified && imageHeight != Dp.Unspecified) {
                        val widthPx = with(density) { imageWidth.roundToPx() }
                        val heightPx = with(density) { imageHeight.roundToPx() }
                        builder.size(widthPx, heightPx)
                    }
                }
                builder.build()
            }
        }

        request?.let { imageRequest ->
            AsyncImage(
                model = imageRequest,
                contentDescription = null,
                modifier = if (processLongImage) {
                    Modifier.fillMaxSize()
                } else {
                    var m = Modifier as Modifier
                    if (imageWidth != Dp.Unspecified) m = m.width(imageWidth)
                    if (imageHeight != Dp.Unspecified) m = m.height(imageHeight)
                    m
                },
                onSuccess = { onComplete?.invoke() },
                onError = {
                    val currentSrc = currentUrl.value
                    when {
                        // First failure: if the shown URL is not the original src, for example a
                        // prepared thumbnail, retry with src and set the count to 1.
                        retryCount.intValue == 0 && currentSrc != src -> {
                            retryCount.intValue = 1
                            currentUrl.value = src
                        }
                        // Next failure: for a non-video String URL with a query, drop the query,
                        // so "a.jpg?w=100" becomes "a.jpg". A count of 2 stops this step from
                        // repeating.
                        currentSrc is String && !currentSrc.contains("x-oss-process=video") && currentSrc.contains("?") && retryCount.intValue < 2 -> {
                            retryCount.intValue = 2
                            currentUrl.value = currentSrc.substringBefore("?")
                        }
                        else -> {
                            // No fallback is left, so the failure is reported to the caller.
                            onError?.invoke()
                        }
                    }
                },
                contentScale = objectFit
            )
        }
    }
}
