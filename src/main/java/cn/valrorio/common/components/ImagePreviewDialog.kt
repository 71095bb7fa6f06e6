/*
 * Shows a full-screen black viewer that pages sideways through a list of image URLs, with
 * pinch-zoom, panning, tap and double-tap handling, and a long-press option to save the image.
 * ImagePreviewDialog holds a single scale and offset state for every page and clears it whenever
 * the current page changes. ZoomablePreviewImage turns raw pointer events into zoom and pan
 * deltas, reports them upward through onTransform, and draws the image with the values it is
 * given. Saving runs downloadPreviewImageToCache on the IO dispatcher, which returns a local path,
 * a freshly downloaded cache file, or an empty string on failure; a non-empty path is then passed
 * to Uni.saveImageToPhotosAlbum.
 */
package cn.valrorio.common.components

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.rememberLongImageRequest
import coil.compose.AsyncImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 图片预览页
 *
 * 支持左右滑动，图片支持双指缩放、拖拽，双击恢复。
 */
@Composable
fun ImagePreviewDialog(urls: List<String>, initialIndex: Int = 0, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Clamps the start page into range. For example, initialIndex 7 with 3 URLs gives 2, and an
    // empty list gives the range 0..0 because size - 1 is raised from -1 to 0.
    val safeInitialIndex = initialIndex.coerceIn(0, (urls.size - 1).coerceAtLeast(0))
    val pagerState = rememberPagerState(initialPage = safeInitialIndex, pageCount = { urls.size })
    val currentPage = pagerState.currentPage
    val baseFontSize = getDisplayService().getFontSize(16f)

    // These live outside the pager, so every page reads the same transform. That sharing is why it
    // must be reset when the page changes.
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    var saving by remember { mutableStateOf(false) }

    val resetTransform = {
        scale = 1f
        offsetX = 0f
        offsetY = 0f
    }

    // Keyed on the current page, so each page change restarts this effect and clears zoom and pan
    // carried over from the previous image.
    LaunchedEffect(pagerState.currentPage) {
        resetTransform()
    }

    // The saving flag is set synchronously, before launch, so a second save request made while one
    // is in flight returns at once.
    val saveImage: (String) -> Unit = saveImage@{ rawUrl ->
        if (saving) return@saveImage
        saving = true
        scope.launch {
            try {
                val targetUrl = rawUrl
                if (targetUrl.isBlank()) {
                    Uni.showToast("暂无可保存图片")
                    return@launch
                }
                Uni.showLoading("保存中...")
                // The blocking network and file work happens off the main thread. An empty string
                // signals failure.
                val filePath = withContext(Dispatchers.IO) {
                    downloadPreviewImageToCache(context, targetUrl, previewImageExtension(targetUrl))
                }
                // Loading is hidden before the result toasts appear. The finally block hides it
                // again for paths that return early or throw.
                Uni.hideLoading()
                if (filePath.isBlank()) {
                    Uni.showFailToast("下载失败")
                    return@launch
                }
                Uni.saveImageToPhotosAlbum(filePath, {
                    Uni.showSuccessToast("保存成功")
                }, {
                    Uni.showFailToast("保存失败")
                })
            } finally {
                // Clearing the flag in finally re-enables saving even if the download throws or
                // the coroutine is cancelled.
                Uni.hideLoading()
                saving = false
            }
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Swiping between pages is disabled while zoomed in, so a horizontal drag pans the
        // enlarged image instead.
        HorizontalPager(
            state = pagerState,
            userScrollEnabled = scale <= 1f,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            val url = urls[page]

            // Scale is clamped to 1..4: scale 3 times zoom 1.5 gives 4.5, which becomes 4. A
            // single tap closes the dialog only when unzoomed and otherwise restores the image. A
            // double tap toggles between scale 1 and scale 3.
            ZoomablePreviewImage(
                url = url,
                scaleValue = scale,
                offsetX = offsetX,
                offsetY = offsetY,
                onTransform = { zoom, pan ->
                    val nextScale = (scale * zoom).coerceIn(1f, 4f)
                    scale = nextScale
                    if (nextScale > 1f) {
                        offsetX += pan.x
                        offsetY += pan.y
                    } else {
                        // Falling back to scale 1 drops any pan, so the unzoomed image sits
                        // centred.
                        offsetX = 0f
                        offsetY = 0f
                    }
                },
                onClick = {
                    if (scale > 1f) resetTransform() else onDismiss()
                },
                onDoubleClick = {
                    if (scale > 1f) resetTransform() else scale = 3f
                },
                onLongClick = {
                    Uni.showActionSheet(
                        listOf("保存图像"),
                        "取消",
                        success = { saveResult ->
                            if (saveResult.tapIndex == 0) {
                                // Uses this page's own index rather than currentPage, so the
                                // pressed image is the one that gets saved.
                                saveImage(urls[page])
                            }
                        },
                    )
                },
            )
        }

        // Page counter, shown 1-based, for example 2/5, overlaid 50dp below the top of the pager.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = 50.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "${currentPage + 1}/${urls.size}",
                color = Color.White,
                fontSize = baseFontSize.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Renders one page. It does not own the transform: it draws the scale and offsets it receives and
 * reports gesture deltas through onTransform. Taps go to combinedClickable, while pinch and pan go
 * to a pointerInput handler keyed on url.
 */
@Composable
private fun ZoomablePreviewImage(
    url: String,
    scaleValue: Float,
    offsetX: Float,
    offsetY: Float,
    onTransform: (zoom: Float, pan: Offset) -> Unit,
    onClick: () -> Unit,
    onDoubleClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The handler reads the newest scale and onTransform through these states, so a zoom step does
    // not restart it: a pinch keeps its baseline, and one-finger panning sees the zoomed scale.
    val currentScale by rememberUpdatedState(scaleValue)
    val currentOnTransform by rememberUpdatedState(onTransform)
    // Remembered without keys, so the same handler object survives recomposition and pointerInput
    // restarts only when url changes.
    val pointerInputHandler = remember {
        PointerInputEventHandler {
            awaitPointerEventScope {
                // A previousDistance of 0 means no baseline yet, so the first two-finger event
                // only records the distance and centre.
                var previousDistance = 0f
                var previousCenter: Offset? = null
                while (true) {
                    val event = awaitPointerEvent()
                    val activePointers = event.changes.filter { it.pressed }
                    // Only the first two pressed pointers are measured; any further fingers are
                    // ignored.
                    if (activePointers.size >= 2) {
                        val first = activePointers[0].position
                        val second = activePointers[1].position
                        val distance = first.distanceTo(second)
                        val center = Offset((first.x + second.x) / 2f, (first.y + second.y) / 2f)
                        if (previousDistance > 0f) {
                            // Zoom is the ratio of finger spacing, so spacing going from 100 to
                            // 150 gives 1.5. Pan is how far the midpoint between the fingers
                            // moved.
                            val zoom = distance / previousDistance
                            val pan = previousCenter?.let { center - it } ?: Offset.Zero
                            // A zero, negative or non-finite ratio, such as the 0 produced when
                            // both fingers land on the same point, is replaced by 1.
                            currentOnTransform(zoom.takeIf { it.isFinite() && it > 0f } ?: 1f, pan)
                        }
                        previousDistance = distance
                        previousCenter = center
                        // Consuming every change keeps the pager and the click handler from also
                        // reacting to the pinch.
                        event.changes.forEach { it.consume() }
                    } else {
                        // Lifting to fewer than two fingers drops the baseline, so the next pinch
                        // starts fresh instead of jumping.
                        previousDistance = 0f
                        previousCenter = null
                        // One-finger dragging pans only when zoomed in. At scale 1 the event is
                        // left unconsumed so the pager can swipe.
                        if (currentScale > 1f && activePointers.size == 1) {
                            val pointer = activePointers[0]
                            val delta = pointer.position - pointer.previousPosition
                            if (delta != Offset.Zero) {
                                currentOnTransform(1f, delta)
                                pointer.consume()
                            }
                        }
                    }
                }
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .combinedClickable(
                onClick = onClick,
                onDoubleClick = onDoubleClick,
                onLongClick = onLongClick,
            )
            .pointerInput(url, pointerInputHandler),
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = rememberLongImageRequest(url, true),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // graphicsLayer scales about the layer's centre and translates without
                    // changing layout, so the Box and its touch area keep full size.
                    scaleX = scaleValue
                    scaleY = scaleValue
                    translationX = offsetX
                    translationY = offsetY
                },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Straight-line distance between two points; for example, (0,0) to (3,4) gives 5.
 */
private fun Offset.distanceTo(other: Offset): Float {
    val dx = x - other.x
    val dy = y - other.y
    return sqrt(dx * dx + dy * dy)
}

internal fun previewImageExtension(url: String): String {
    // The query string is removed and the text lowercased, so "A.PNG?x=1" gives "png". Any
    // unmatched ending, including ".jpeg", falls back to "jpg".
    val clean = url.substringBefore('?').lowercase()
    return when {
        clean.endsWith(".png") -> "png"
        clean.endsWith(".webp") -> "webp"
        clean.endsWith(".bmp") -> "bmp"
        clean.endsWith(".gif") -> "gif"
        else -> "jpg"
    }
}

private fun previewImageLocalPath(url: String): String {
    val rawUrl = url.trim()
    return when {
        rawUrl.startsWith("file://") -> Uri.parse(rawUrl).path.orEmpty()
        rawUrl.startsWith("/") -> rawUrl.substringBefore('?')
        else -> ""
    }
}

/**
 * Returns a file path, or an empty string on any failure; callers only test for blank. A local
 * path is returned as is, without being copied or checked.
 */
internal fun downloadPreviewImageToCache(
    context: Context,
    url: String,
    ext: String,
): String {
    val rawUrl = url.trim()
    if (rawUrl.isBlank()) return ""
    val localPath = previewImageLocalPath(rawUrl)
    if (localPath.isNotBlank()) return localPath
    if (!rawUrl.startsWith("http://") && !rawUrl.startsWith("https://")) return ""

    // The timestamp plus a random number from 0 to 99999 make it unlikely that two downloads
    // collide on the same file name.
    val target = File(
        context.cacheDir,
        "image_preview_dialog_${System.currentTimeMillis()}_${(0..99999).random()}.$ext",
    )
    val connection = URL(rawUrl).openConnection() as HttpURLConnection
    return try {
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.instanceFollowRedirects = true
        // Reading responseCode opens the request. Any status other than 200 returns an empty
        // string before a file is written.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return ""
        // use closes both streams even if the copy throws midway.
        target.outputStream().use { output ->
            connection.inputStream.use { input ->
                input.copyTo(output)
            }
        }
        target.absolutePath
    } catch (_: Exception) {
        ""
    } finally {
        // Runs on every path, including the early return and caught exceptions.
        connection.disconnect()
    }
}
