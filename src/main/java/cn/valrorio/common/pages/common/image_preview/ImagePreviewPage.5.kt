package cn.valrorio.common.pages.common.image_preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cn.valrorio.common.utils.rememberLongImageRequest
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Shows one image, switching to a scrollable full-width layout when the loaded image is taller
 * than the container at container width.
 */
@Composable
private fun ImagePreviewSlideContent(
    url: String,
    fullMode: MutableState<Boolean>,
    imageHeight: MutableFloatState,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    loadFailed: () -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // Pixel sizes feed both the decode target and the long-image test in onSuccess, so they
        // must match the units of drawable sizes.
        val containerWidthPx = with(density) { maxWidth.toPx() }
        val containerHeightPx = with(density) { maxHeight.toPx() }
        val imageHeightDp = with(density) { imageHeight.floatValue.toDp() }
        // Full mode needs a measured height; before onSuccess reports one, a zero height would
        // collapse the image, so it falls back to fit layout.
        val isFullMode = fullMode.value && imageHeight.floatValue > 0f
        val baseModifier = if (isFullMode) {
            Modifier.fillMaxWidth().height(imageHeightDp)
        } else {
            Modifier.fillMaxSize()
        }
        val baseContentScale = if (isFullMode) ContentScale.FillWidth else ContentScale.Fit
        val longRequest = rememberLongImageRequest(url, true)
        // Keyed on both mode and measured height so the capped request is rebuilt when the
        // container or mode changes. Example: a 1080x2400 display in a 1080x2000 container decodes
        // at 1080x2400; a 3000-wide container is capped to 2048.
        val fitRequest = remember(context, url, containerWidthPx, containerHeightPx, fullMode.value, imageHeight.floatValue) {
            // Decode at least at screen size, capped at 2048x4096.
            val minWidthPx = context.resources.displayMetrics.widthPixels
            val minHeightPx = context.resources.displayMetrics.heightPixels
            val targetWidth = containerWidthPx.toInt().coerceAtLeast(minWidthPx).coerceAtMost(2048)
            val targetHeight = containerHeightPx.toInt().coerceAtLeast(minHeightPx).coerceAtMost(4096)
            ImageRequest.Builder(context)
                .data(url)
                .size(targetWidth, targetHeight)
                .scale(Scale.FIT)
                .precision(Precision.EXACT)
                .memoryCachePolicy(CachePolicy.DISABLED)
                .allowHardware(false)
                .build()
        }
        val outerModifier = if (isFullMode) {
            // Only a long image scrolls vertically; its height is fixed by imageHeightDp, so the
            // scroll range covers the whole image.
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        } else {
            Modifier.fillMaxSize()
        }
        val outerAlignment = if (isFullMode) Alignment.TopCenter else Alignment.Center
        Box(
            modifier = outerModifier,
            contentAlignment = outerAlignment
        ) {
            // The choice uses the raw flag, not isFullMode, so the long-image request is used as
            // soon as fullMode is set even while imageHeight is still 0 and the layout is still
            // fit-to-container.
            val request = if (fullMode.value) {
                longRequest
            } else {
                fitRequest
            }
            // Zoom and pan are applied in the draw layer only, so they never change the measured
            // size or the scroll range.
            val imageModifier = baseModifier.graphicsLayer {
                scaleX = scale
                scaleY = scale
                translationX = offsetX
                translationY = offsetY
            }
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = imageModifier,
                contentScale = baseContentScale,
                onSuccess = { state ->
                    val drawable = state.result.drawable
                    val intrinsicWidth = drawable.intrinsicWidth
                    val intrinsicHeight = drawable.intrinsicHeight
                    if (intrinsicWidth > 0 && intrinsicHeight > 0 && containerWidthPx > 0f) {
                        // Height at container width; taller than the container means a long image.
                        val scaledHeight = intrinsicHeight / (intrinsicWidth / containerWidthPx)
                        imageHeight.floatValue = scaledHeight
                        fullMode.value = scaledHeight > containerHeightPx
                    }
                },
                onError = {
                    loadFailed()
                }
            )
        }
    }
}

@Composable
private fun ImagePreviewRightActions(
    fullMode: Boolean,
    showDeleteAction: Boolean,
    showDownloadAction: Boolean,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onDownload: () -> Unit
) {
    Row(
        modifier = Modifier.padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Full mode shows share and optional delete; otherwise only the optional download button,
        // so fit mode may show nothing.
        if (fullMode) {
            TextButtonText(text = "分享", size = 16, onClick = onShare)
            if (showDeleteAction) {
                TextButtonText(
                    text = "删除",
                    size = 16,
                    modifier = Modifier.padding(start = 14.dp),
                    onClick = onDelete
                )
            }
        } else {
            if (showDownloadAction) {
                TextButtonText(text = "下载", size = 14, onClick = onDownload)
            }
        }
    }
}
