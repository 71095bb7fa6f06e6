/*
 * Shows a list of image URLs in a swipeable full-screen pager with pinch zoom, and offers actions
 * to save, share to WeChat, delete and rotate the current image. The page copies the URLs into
 * three state lists that stay aligned by index: the working URLs, the resolved display URLs, and
 * the long-image flags. A background effect fills the last two per image, and a slide can later
 * mark an image as long after it measures it. The pager maps a page to an index by modulo, and
 * zoom and offset are a single shared state that is reset on every page change. Asynchronous
 * actions are serialized by one busy flag, and results go back to the caller as events on the
 * params' callback id.
 */
package cn.valrorio.common.pages.common.image_preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.ui.geometry.Offset
import cn.valrorio.common.services.ossService
import cn.valrorio.common.utils.UniShowActionSheetResult
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.utils.rememberLongImageRequest
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.R
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * All page state is remembered here and handed down as state holders, so the slides, the action
 * bar and the async actions all read and write the same values. Mode "full" adds the bottom rotate
 * bar and the share/delete layout. Mode "overlay" hides the nav bar and uses a translucent
 * background. Any other mode gets a black background and the nav bar, and its right action depends
 * only on the long flag of the current image.
 */
@Composable
fun CommonImagePreviewPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit,
) {
    val logger = remember { Logger("ImagePreviewPage") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    // This shadows the raw map with the parsed params, and parsing reruns only when a different
    // map instance is passed.
    val params = remember(params) { params.toCommonImagePreviewParams() }
    // The working copy is what delete and rotate edit, so the params stay untouched. Keying all
    // three lists on params.urls means a new URL list rebuilds them together and they start the
    // same length.
    val images = remember(params.urls) { mutableStateListOf<String>().apply { addAll(params.urls) } }
    // There is one blank entry per image. Blank means not resolved yet, and the slide shows a
    // loading text until the effect below fills it in.
    val resolvedUrls = remember(params.urls) {
        mutableStateListOf<String>().apply {
            repeat(params.urls.size) { add("") }
        }
    }
    // Every image starts as not long until it is measured, either from the info request or from
    // the decoded size in the slide.
    val longImages = remember(params.urls) {
        mutableStateListOf<Boolean>().apply {
            repeat(params.urls.size) { add(false) }
        }
    }
    // Clamped so an out-of-range index still opens a valid image. For example, index 5 with 3
    // images gives 2, a negative index gives 0, and an empty list gives coerceIn(0, 0), which is
    // 0.
    val initialIndex = params.index.coerceIn(0, (images.size - 1).coerceAtLeast(0))
    val initialPage = previewPagerInitialPage(initialIndex, images.size)
    // The page count is large so swiping feels unbounded. The starting page is chosen so that page
    // mod image count gives the index to show.
    val pagerState = rememberPagerState(
        initialPage = initialPage,
        pageCount = { previewPagerPageCount(images.size) },
    )
    val shareDrawerController = remember { ShareDrawerController() }
    // Index into images of the image being shown. It is kept apart from the pager page, which is
    // much larger, and the long-press handler also writes it.
    val currentIndex = remember { mutableIntStateOf(initialIndex) }
    // Busy flag shared by save, share and rotate. Each of them checks and sets it synchronously
    // before launching, so a second tap while one is running is ignored.
    val opRunning = remember { mutableStateOf(false) }
    // One zoom and one offset pair serve every page. They are reset whenever the current page
    // changes, so a new page never inherits the previous page's transform.
    val zoom = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    // Set the first time close is reported, so later close paths do not fire the close event
    // again.
    val closeNotified = remember { mutableStateOf(false) }

    val fullParams = params.mode == "full"
    val overlayParams = params.mode == "overlay"

    // Keyed on the screen dimensions, so a configuration change re-measures every image. Images
    // are handled one after another with one IO call each, and the loop works on a snapshot copy
    // so deletions made during a suspension cannot break the iteration.
    LaunchedEffect(params.urls, configuration.screenWidthDp, configuration.screenHeightDp) {
        val screenWidth = screenWidthPx(context, configuration)
        val screenHeight = screenHeightPx(context, configuration)
        images.toList().forEachIndexed { index, url ->
            val previewInfo = withContext(Dispatchers.IO) {
                loadImagePreviewDisplayInfo(url, screenWidth, screenHeight)
            }
            // The checks guard against the lists being replaced or changed while this loop
            // suspends on IO.
            if (images.getOrNull(index) != url) return@forEachIndexed
            if (index in longImages.indices) longImages[index] = previewInfo.isLongImage
            // Only blank slots are filled. A display URL already written by a rotation or by the
            // error fallback is not overwritten by this older result.
            if (index in resolvedUrls.indices && resolvedUrls[index].isBlank()) {
                resolvedUrls[index] = previewInfo.displayUrl
            }
        }
    }

    // Also keyed on images.size, so after a delete the index is recomputed from the same page
    // against the shorter list.
    LaunchedEffect(pagerState.currentPage, images.size) {
        writeCurrentIndex(currentIndex, previewImageIndex(pagerState.currentPage, images.size))
        resetTransform(zoom, offsetX, offsetY)
    }

    // Keyed on Unit, so the effect is set up once when the page enters composition and is not
    // restarted by recomposition.
    DisposableEffect(Unit) { CloseNotifyOnDispose(closeNotified, params) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (overlayParams) Color(0x66000000) else Color.Black),
    ) {
        if (images.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "暂无可预览图片",
                    color = Color(0xFFDCDCDC),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                )
            }
        } else {
            // Swiping is turned off while zoomed. Zoom is clamped to at least 1, so a value of 1
            // or less means the image is unzoomed.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = readZoom(zoom) <= 1f,
            ) { page ->
                PreviewPage(
                    images, resolvedUrls, longImages, scope, context, overlayParams,
                    zoom, offsetX, offsetY, currentIndex, opRunning, page,
                )
            }
        }

        if (!overlayParams) {
            Box(
                modifier = Modifier
                    .zIndex(10f),
                contentAlignment = Alignment.TopStart,
            ) {
                NavBar(
                    title = buildString {
                        // The title shows a 1-based position. For example, index 2 of 5 images
                        // reads "3/5", and an empty list reads "0/0".
                        append(if (images.isNotEmpty()) readCurrentIndex(currentIndex) + 1 else 0)
                        append("/")
                        append(images.size)
                    },
                    onBackClick = {
                        notifyCloseOnce(closeNotified, params)
                        onBack()
                    },
                    navBackgroundColor = Color(0x33000000),
                    titleColor = Color.White,
                    backIconColor = Color.White,
                    rightButton = {
                        rightActionsContent(
                            longImages.getOrNull(readCurrentIndex(currentIndex)) == true || fullParams,
                            params, images, currentIndex, shareDrawerController, scope, opRunning, context,
                            onDelete = {
                                val index = readCurrentIndex(currentIndex)
                                if (index in images.indices) {
                                    // Removing the same position from all three lists keeps them
                                    // aligned. The smaller size then changes the page count and
                                    // retriggers the index effect.
                                    images.removeAt(index)
                                    resolvedUrls.removeAt(index)
                                    longImages.removeAt(index)
                                }
                                if (images.isEmpty()) onBack()
                            },
                        )
                    },
                )
            }
        }

        // The rotate bar appears only in full mode and only while there is an image to rotate.
        if (images.isNotEmpty() && fullParams) {
            ImagePreviewBottomBar(
                onRotateLeft = {
                    rotateLeftAction(images, scope, opRunning, currentIndex, resolvedUrls, longImages, logger, context, params)
                },
                onRotateRight = {
                    rotateRightAction(images, scope, opRunning, currentIndex, resolvedUrls, longImages, logger, context, params)
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 50.dp)
                    .zIndex(10f),
            )
        }

        // The share button in the nav bar receives the same controller, which is how it drives
        // this drawer.
        ShareDrawer(controller = shareDrawerController)
    }
}

private fun SnapshotStateList<*>.pagerPageCount(): Int =
    previewPagerPageCount(imageCount = size)

private fun MutableIntState.currentIndex(): Int = this.intValue
private fun MutableState<Boolean>.isOpRunning(): Boolean = this.value
private fun MutableState<Boolean>.setOpRunning(value: Boolean) {
    this.value = value
}

private fun MutableFloatState.scaleValue(): Float = this.floatValue
private fun MutableFloatState.offsetXValue(): Float = this.floatValue
private fun MutableFloatState.offsetYValue(): Float = this.floatValue
private fun MutableState<Boolean>.isClosed(): Boolean = this.value
private fun MutableState<Boolean>.setClosed(value: Boolean) {
    this.value = value
}

/**
 * The JvmName annotations are needed because each of these wrappers compiles to the same JVM
 * signature as the extension function of the same name. Without them the file would not compile.
 */
@JvmName("currentUrlCall") internal fun currentUrl(images: SnapshotStateList<String>, index: MutableIntState): String = images.currentUrl(index)
@JvmName("isOpRunningCall") private fun isOpRunning(state: MutableState<Boolean>): Boolean = state.isOpRunning()
@JvmName("setOpRunningCall") private fun setOpRunning(state: MutableState<Boolean>, value: Boolean) = state.setOpRunning(value)
private fun readCurrentIndex(state: MutableIntState): Int = state.intValue
private fun writeCurrentIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun readZoom(state: MutableFloatState): Float = state.floatValue
private fun writeZoom(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun readOffsetX(state: MutableFloatState): Float = state.floatValue
private fun writeOffsetX(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun readOffsetY(state: MutableFloatState): Float = state.floatValue
private fun writeOffsetY(state: MutableFloatState, value: Float) { state.floatValue = value }

/**
 * A negative or out-of-range index gives an empty string, because getOrNull returns null and
 * orEmpty turns that into "". Callers treat the empty string as no image.
 */
private fun SnapshotStateList<String>.currentUrl(index: MutableIntState): String =
    this.getOrNull(index.currentIndex()).orEmpty()

private fun resetTransform(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    scale.floatValue = 1f
    offsetX.floatValue = 0f
    offsetY.floatValue = 0f
}

/**
 * With a blank callback id, nothing is sent. Otherwise the four payload fields become the keys of
 * the event map.
 */
internal fun triggerAction(
    params: CommonImagePreviewParams,
    payload: ImagePreviewActionPayload
) {
    if (params.callbackId.isBlank()) return
    EventUtil.fire(
        params.callbackId,
        mapOf(
            "type" to payload.type,
            "url" to payload.url,
            "target" to payload.target,
            "temp" to payload.temp
        )
    )
}

/**
 * The flag is set before the event is fired, so a repeated call, even from inside the fired
 * callback, returns early.
 */
internal fun notifyCloseOnce(
    closed: MutableState<Boolean>,
    params: CommonImagePreviewParams
) {
    if (closed.isClosed()) return
    closed.setClosed(true)
    triggerAction(
        params = params,
        payload = ImagePreviewActionPayload(type = "close", url = "", target = "", temp = "")
    )
}

/**
 * The busy check and set happen before the coroutine starts, and the finally block releases the
 * flag on every path, including early returns and exceptions. The URL is read when the coroutine
 * runs, from whatever currentIndex holds at that moment.
 */
internal fun saveCurrentImage(
    scope: CoroutineScope,
    opRunning: MutableState<Boolean>,
    images: SnapshotStateList<String>,
    currentIndex: MutableIntState,
    context: Context
) {
    if (opRunning.isOpRunning()) return
    opRunning.setOpRunning(true)
    scope.launch {
        try {
            val url = images.currentUrl(currentIndex)
            if (url.isBlank()) {
                Uni.showToast("暂无可保存图片")
                return@launch
            }
            Uni.showLoading("保存中...")
            val localPath = withContext(Dispatchers.IO) {
                // A blank local path is treated as a failed download.
                saveCurrentImageLocalPath(context, url)
            }
            Uni.hideLoading()
            if (localPath.isBlank()) {
                Uni.showFailToast("下载失败")
                return@launch
            }
            // The album save reports its outcome only through the callbacks.
            Uni.saveImageToPhotosAlbum(
                filePath = localPath,
                success = { Uni.showSuccessToast("保存成功") },
                fail = { Uni.showFailToast("保存失败") }
            )
        } finally {
            Uni.hideLoading()
            opRunning.setOpRunning(false)
        }
    }
}

/**
 * This follows the same busy-flag and download pattern as saving. The scene value is passed
 * through as the share type, and a false result from the share call shows a failure toast.
 */
internal fun shareCurrentToWechat(
    scope: CoroutineScope,
    opRunning: MutableState<Boolean>,
    images: SnapshotStateList<String>,
    currentIndex: MutableIntState,
    context: Context,
    scene: Int
) {
    if (opRunning.isOpRunning()) return
    opRunning.setOpRunning(true)
    scope.launch {
        try {
            val url = images.currentUrl(currentIndex)
            if (url.isBlank()) {
                Uni.showToast("暂无可分享图片")
                return@launch
            }
            Uni.showLoading("准备分享...")
            val localPath = withContext(Dispatchers.IO) {
                shareWechatLocalPath(context, url)
            }
            Uni.hideLoading()
            if (localPath.isBlank()) {
                Uni.showFailToast("下载失败")
                return@launch
            }
            val ok = weChatService.shareImage(
                imageUrl = localPath,
                config = MessageConfig(
                    title = "图片",
                    description = "",
                    shareType = scene
                )
            )
            if (!ok) {
                Uni.showFailToast("分享失败")
            }
        } finally {
            Uni.hideLoading()
            opRunning.setOpRunning(false)
        }
    }
}

// ── 旋转当前图片：下载旋转后的图片、重新上传并替换当前项 ──

private fun rotateCurrent(urls: SnapshotStateList<String>, scope: CoroutineScope, opRunning: MutableState<Boolean>, currentIndex: MutableIntState, displayUrls: SnapshotStateList<String>, longFlags: SnapshotStateList<Boolean>, logger: Logger, context: Context, params: CommonImagePreviewParams, direction: Int) {
    // The target URL and its index are captured before launching, because the user may swipe or
    // delete while the download and upload run. Direction is -1 from the left button and 1 from
    // the right, and it is handed to buildRotateUrl.
    if (isOpRunning(opRunning) || urls.isEmpty()) return
    val target = currentUrl(urls, currentIndex); if (target.isBlank()) return
    val startIdx = readCurrentIndex(currentIndex)
    setOpRunning(opRunning, true)
    scope.launch {
        Uni.showLoading("处理中...")
        try {
            val rotatedUrl = buildRotateUrl(target, direction)
            // The rotated image is fetched from the rotate URL and then uploaded, and the trimmed
            // URL the upload returns replaces the original.
            val localPath = withContext(Dispatchers.IO) { rotateCurrentLocalPath(context, rotatedUrl) }
            if (localPath.isBlank()) { Uni.showFailToast("下载失败"); return@launch }
            val uploadResp = ossService.uploadImage(localPath)
            val persistedUrl = uploadResp.url.trim(); if (persistedUrl.isBlank()) { Uni.showFailToast("保存失败"); return@launch }
            // The index read before the upload is kept only if it still holds the original URL;
            // otherwise the original URL is looked up again. All three lists are written at the
            // same position so they stay aligned, and the long flag is cleared because the new
            // image has not been measured.
            val idx = if (urls.getOrNull(startIdx) == target) startIdx else urls.indexOf(target)
            // If the original URL is no longer in the list, indexOf returns -1 and no list is
            // written. The modify event below is still fired in that case.
            if (idx in urls.indices) { urls[idx] = persistedUrl; displayUrls[idx] = buildDisplayUrl(persistedUrl); longFlags[idx] = false }
            // The event carries the original URL as the target and the uploaded URL as the temp
            // value.
            triggerAction(params, ImagePreviewActionPayload("modify", "", target, persistedUrl))
            Uni.showSuccessToast("已保存")
        } catch (e: Exception) { logger.error("[ImagePreviewPage] rotate error", e.message); Uni.showFailToast("保存失败")
        } finally { Uni.hideLoading(); setOpRunning(opRunning, false) }
    }
}

/**
 * Each page reads the shared zoom and offsets, so only the page in view is transformed in
 * practice. The gesture and tap lambdas are remembered without keys because they capture only
 * state holders. The long-press lambda is keyed on the index so it targets this page's image. On a
 * load error, any "?x-oss-process" query is cut from this page's display URL, which changes the
 * URL and reloads it; a URL without that query is left unchanged, so there is no second retry.
 */
@Composable
fun PagerScope.PreviewPage(
    urls: SnapshotStateList<String>, displayUrls: SnapshotStateList<String>, longFlags: SnapshotStateList<Boolean>,
    scope: CoroutineScope, context: Context, active: Boolean,
    zoom: MutableFloatState, offsetX: MutableFloatState, offsetY: MutableFloatState,
    currentIndex: MutableIntState, opRunning: MutableState<Boolean>, page: Int,
) {
    // For example, page 1501 with 7 images shows index 1501 % 7 = 3.
    val index = previewImageIndex(page, urls.size)
    ImagePreviewSlide(
        displayUrls.getOrNull(index).orEmpty(), longFlags.getOrNull(index) == true,
        readZoom(zoom), readOffsetX(offsetX), readOffsetY(offsetY),
        remember { { dz: Float, pan: Offset -> applyTransform(zoom, offsetX, offsetY, dz, pan) } }, remember { { resetIfZoomed(zoom, offsetX, offsetY) } }, remember { { resetOrZoomIn(zoom, offsetX, offsetY) } },
        remember(index, scope, urls, context) { { showSaveMenu(index, currentIndex, scope, opRunning, urls, context) } }, remember(displayUrls, index) { { stripOssProcess(displayUrls, index) } },
        active,
    )
}

// ── 预览页的手势与菜单回调 ──

private fun applyTransform(zoom: MutableFloatState, ox: MutableFloatState, oy: MutableFloatState, dz: Float, pan: Offset) {
    // Zoom is multiplied by the pinch ratio and then clamped to the range 1 to 4. For example,
    // zoom 3 times 1.5 gives 4.5, which becomes 4. Panning accumulates only while zoomed. At zoom
    // 1 the offsets snap back to 0, so an unzoomed image is always centred.
    val z = (readZoom(zoom) * dz).coerceIn(1f, 4f); writeZoom(zoom, z)
    if (z > 1f) { writeOffsetX(ox, readOffsetX(ox) + pan.x); writeOffsetY(oy, readOffsetY(oy) + pan.y) }
    else { writeOffsetX(ox, 0f); writeOffsetY(oy, 0f) }
}
/**
 * A single tap on an unzoomed image does nothing. On a zoomed image it restores the unzoomed
 * state.
 */
private fun resetIfZoomed(zoom: MutableFloatState, ox: MutableFloatState, oy: MutableFloatState) { if (readZoom(zoom) > 1f) resetTransform(zoom, ox, oy) }
/**
 * A double tap toggles between zoom 1 and zoom 3, and zooming out also clears the pan.
 */
private fun resetOrZoomIn(zoom: MutableFloatState, ox: MutableFloatState, oy: MutableFloatState) { if (readZoom(zoom) > 1f) resetTransform(zoom, ox, oy) else writeZoom(zoom, 3f) }

private fun showSaveMenu(index: Int, currentIndex: MutableIntState, scope: CoroutineScope, opRunning: MutableState<Boolean>, urls: SnapshotStateList<String>, context: Context) {
    // The long-pressed page becomes the current index first, because saveCurrentImage reads
    // currentIndex rather than taking the index directly.
    writeCurrentIndex(currentIndex, index)
    Uni.showActionSheet(listOf("保存图像"), "取消") { result -> onSaveSelected(scope, opRunning, urls, currentIndex, context, result) }
}
private fun onSaveSelected(scope: CoroutineScope, opRunning: MutableState<Boolean>, urls: SnapshotStateList<String>, currentIndex: MutableIntState, context: Context, result: UniShowActionSheetResult) {
    // The sheet has a single option at index 0. Cancelling or any other result does nothing.
    if (result.tapIndex != 0) return
    saveCurrentImage(scope, opRunning, urls, currentIndex, context)
}

// 去掉 OSS 图片处理参数，改为显示原图
private fun stripOssProcess(urls: SnapshotStateList<String>, index: Int) { val url = urls.getOrNull(index).orEmpty(); if (url.contains("?x-oss-process")) urls[index] = url.substringBefore("?x-oss-process") }

/**
 * 右侧操作栏：分享、删除、保存当前图片。
 */
@Composable
private fun rightActionsContent(
    initialLongImage: Boolean,
    params: CommonImagePreviewParams,
    images: SnapshotStateList<String>,
    currentIndex: MutableIntState,
    shareDrawerController: ShareDrawerController,
    coroutineScope: CoroutineScope,
    busyState: MutableState<Boolean>,
    appContext: Context,
    onDelete: () -> Unit,
) {
    // The three callbacks are rebuilt on each composition and only forward to the action functions
    // with this page's shared state.
    val layoutValue = initialLongImage
    val showDel = params.showDelete
    val showDown = params.showDownload
    val onSharePress: () -> Unit = {
            showShareActions(
                shareDrawerController,
                images,
                currentIndex,
                coroutineScope,
                busyState,
                appContext,
            )
        }
    val onDelPress: () -> Unit = {
            deleteCurrent(
                params,
                images,
                currentIndex,
                onDelete,
            )
        }
    val onSavePress: () -> Unit = {
            saveCurrentImage(
                coroutineScope,
                busyState,
                images,
                currentIndex,
                appContext,
            )
        }
    ImagePreviewRightActions(
        layoutValue,
        showDel,
        showDown,
        onSharePress,
        onDelPress,
        onSavePress,
    )
}

/**
 * At the call site, sourceImages receives the resolved display URLs and rotatedImages receives the
 * long flags. That is the order rotateCurrent expects for displayUrls and longFlags.
 */
private fun rotateLeftAction(
    images: SnapshotStateList<String>,
    coroutineScope: CoroutineScope,
    busyState: MutableState<Boolean>,
    currentIndex: MutableIntState,
    sourceImages: SnapshotStateList<String>,
    rotatedImages: SnapshotStateList<Boolean>,
    logger: Logger,
    appContext: Context,
    params: CommonImagePreviewParams,
) {
    rotateCurrent(
        images,
        coroutineScope,
        busyState,
        currentIndex,
        sourceImages,
        rotatedImages,
        logger,
        appContext,
        params,
        -1,
    )
}

/**
 * Same wiring as the left action, with direction 1.
 */
private fun rotateRightAction(
    images: SnapshotStateList<String>,
    coroutineScope: CoroutineScope,
    busyState: MutableState<Boolean>,
    currentIndex: MutableIntState,
    sourceImages: SnapshotStateList<String>,
    rotatedImages: SnapshotStateList<Boolean>,
    logger: Logger,
    appContext: Context,
    params: CommonImagePreviewParams,
) {
    rotateCurrent(
        images,
        coroutineScope,
        busyState,
        currentIndex,
        sourceImages,
        rotatedImages,
        logger,
        appContext,
        params,
        1,
    )
}

/**
 * A single image, or none, always starts at page 0. Otherwise the middle page is rounded down to a
 * multiple of imageCount and the start index is added. For example, with a page count of 3000 and
 * 7 images, middle is 1500, 1500 % 7 is 2, 1498 + 3 gives 1501, and 1501 % 7 = 3.
 */
private fun previewPagerInitialPage(initialIndex: Int, imageCount: Int): Int {
    if (imageCount <= 1) return 0
    val middle = previewPagerPageCount(imageCount) / 2
    // 中间页对齐到 imageCount 的整数倍，使其对应第 0 张图片
    return middle - middle % imageCount + initialIndex.coerceIn(0, imageCount - 1)
}

/**
 * Negative pages are clamped to 0, and an empty list maps every page to 0 so callers' getOrNull
 * lookups find nothing.
 */
private fun previewImageIndex(page: Int, imageCount: Int): Int {
    if (imageCount <= 0) return 0
    val absolute = page.coerceAtLeast(0)
    return absolute % imageCount
}

/**
 * The long flag is local to the slide. It is seeded from the page's flag and reset whenever the
 * URL or that flag changes. The slide content can switch it on after measuring the decoded image.
 * The displayed height starts at 0 for each new URL.
 */
@Composable
private fun ImagePreviewSlide(
    displayUrl: String,
    initialLongImage: Boolean,
    scaleValue: Float,
    offsetX: Float,
    offsetY: Float,
    onTransform: (Float, Offset) -> Unit,
    onClick: () -> Unit,
    onDoubleClick: () -> Unit,
    onLongClick: () -> Unit,
    onError: () -> Unit,
    overlay: Boolean,
) {
    val contextSlide = LocalContext.current
    val densitySlide = LocalDensity.current
    val longImageState = remember(displayUrl, initialLongImage) {
        mutableStateOf(initialLongImage)
    }
    val displayedSize = remember(displayUrl) {
        mutableFloatStateOf(0f)
    }

    // Keyed on scaleValue so the handler restarts with the current scale whenever it changes.
    // Each restart seeds a new baseline before the next ratio is applied.
    val transformModifier = Modifier.pointerInput(
        displayUrl,
        scaleValue,
    ) {
        // Pinch state survives only between consecutive two-finger events.
        var lastDistance = 0f
        var lastCentroid: Offset? = null
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                val pressed = event.changes.filter { it.pressed }
                if (pressed.size < 2) {
                    // With fewer than two fingers down, the baseline is cleared so the next
                    // two-finger event starts fresh instead of jumping from an old spread.
                    lastDistance = 0f
                    lastCentroid = null
                    continue
                }
                val centroid = event.calculateCentroid(useCurrent = true)
                val distance = event.calculateCentroidSize(useCurrent = true)
                val previousCentroid = lastCentroid
                // The first two-finger event only records a baseline, and a transform is applied
                // from the second event on.
                if (lastDistance > 0f && previousCentroid != null) {
                    // onTransform gets the change in finger spread since the last event, which is
                    // multiplied into the current zoom. For example, with the spread going from
                    // 100 to 150, onTransform gets 1.5. The pan is how far the centroid moved
                    // since the last event.
                    onTransform(distance / lastDistance, centroid - previousCentroid)
                    // Only events that produced a transform are consumed. One-finger events stay
                    // unconsumed for the tap handlers and the pager.
                    pressed.forEach { it.consume() }
                }
                lastDistance = distance
                lastCentroid = centroid
            }
        }
    }

    val contentModifier = Modifier
        .fillMaxSize()
        .background(if (overlay) Color(0x66000000) else Color.Black)
        .combinedClickable(
            onClick = onClick,
            onDoubleClick = onDoubleClick,
            onLongClick = onLongClick,
        )
        .then(transformModifier)

    // Long images are anchored to the top so they start at their upper edge. Other images are
    // centred.
    val contentAlignm = if (readLongFlag(longImageState)) Alignment.TopCenter else Alignment.Center

    Box(
        modifier = contentModifier,
        contentAlignment = contentAlignm,
    ) {
        // Blank until the resolving effect or a rotation writes a display URL for this index.
        if (displayUrl.isBlank()) {
            Text(
                text = "图片加载中...",
                fontSize = displayService.getFontSize(14f).sp,
                color = Color(0xFFDDDDDD),
            )
        } else {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
            ) {
                ImagePreviewSlideContent(
                    displayUrl,
                    longImageState,
                    displayedSize,
                    scaleValue,
                    offsetX,
                    offsetY,
                    onError,
                )
            }
        }
    }
}

private fun readLongFlag(state: MutableState<Boolean>) = state.value

private fun writeLongFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readScaleState(state: MutableFloatState) = state.floatValue

/**
 * Picks one of two layouts. Normal images fill the container with Fit. Long images get full width
 * at their measured height inside a vertical scroll. The shared transform is applied through a
 * graphics layer. Measuring on a successful load can switch a normal slide into the long layout,
 * which also swaps the request.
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
        val containerWidthPx = with(density) { maxWidth.toPx() }
        val containerHeightPx = with(density) { maxHeight.toPx() }
        val imageHeightDp = with(density) { imageHeight.floatValue.toDp() }
        // The long layout needs both the flag and a measured height. Before the first measurement
        // the image still fills the container, even when the flag is set.
        val isFullMode = fullMode.value && imageHeight.floatValue > 0f
        val baseModifier = if (isFullMode) {
            Modifier.fillMaxWidth().height(imageHeightDp)
        } else {
            Modifier.fillMaxSize()
        }
        val baseContentScale = if (isFullMode) ContentScale.FillWidth else ContentScale.Fit
        val longRequest = rememberLongImageRequest(url, true)
        // The decode size is the larger of the container and the screen in each direction, capped
        // at 2048 wide and 4096 tall. For example, a 1080-pixel container on a 1440-pixel-wide
        // screen decodes at 1440 wide. The memory cache is bypassed and hardware bitmaps are off
        // for this request.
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
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        } else {
            Modifier.fillMaxSize()
        }
        val outerAlignment = if (isFullMode) Alignment.TopCenter else Alignment.Center
        Box(
            modifier = outerModifier,
            contentAlignment = outerAlignment
        ) {
            // The request follows the raw flag rather than isFullMode, so a flagged image loads
            // through the long-image request even before its height is known.
            val request = if (fullMode.value) {
                longRequest
            } else {
                fitRequest
            }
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
                        // Example: a 1000x5000 image in a 1080-pixel-wide container gives 5000 /
                        // (1000 / 1080) = 5400. Against a 2000-pixel-tall container that is long,
                        // so the layout switches to the scrolling one. Only the aspect ratio of
                        // the decoded drawable matters here, so a downscaled decode gives the same
                        // result.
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

/**
 * In the long or full layout the row shows share, plus delete when enabled. Otherwise it shows
 * only download, and only when enabled, so the row can be empty.
 */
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
        if (fullMode) {
            TextButtonText(text = "分享", fontSize = 16, onClick = onShare)
            if (showDeleteAction) {
                TextButtonText(
                    text = "删除",
                    fontSize = 16,
                    modifier = Modifier.padding(start = 14.dp),
                    onClick = onDelete
                )
            }
        } else {
            if (showDownloadAction) {
                TextButtonText(text = "下载", fontSize = 14, onClick = onDownload)
            }
        }
    }
}

/**
 * The font size goes through the display service's scaling before it is used.
 */
@Composable
private fun TextButtonText(
    text: String,
    fontSize: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Text(
        text = text,
        modifier = modifier.clickable(onClick = onClick),
        color = Color.White,
        fontSize = displayService.getFontSize(fontSize.toFloat()).sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The two buttons are 58 dp squares, separated by a 60 dp spacer.
 */
@Composable
private fun ImagePreviewBottomBar(
    onRotateLeft: () -> Unit,
    onRotateRight: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(58.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RotateButton(reverse = true, onClick = onRotateLeft)
        Box(modifier = Modifier.size(60.dp, 1.dp))
        RotateButton(reverse = false, onClick = onRotateRight)
    }
}

/**
 * Both buttons use the same icon, and the left one is rotated 180 degrees.
 */
@Composable
private fun RotateButton(
    reverse: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(58.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.img_edit_reset),
            contentDescription = null,
            modifier = Modifier
                .size(28.dp)
                .graphicsLayer { rotationZ = if (reverse) 180f else 0f }
        )
    }
}

/**
 * The blank, non-http and style cases return without a network call. Every other URL triggers a
 * blocking request, so callers must run this off the main thread. A failed status or an exception
 * falls back to the display URL and is not marked long.
 */
internal fun resolveImagePreviewDisplayInfo(
    url: String,
    targetWidth: Float,
    maxHeight: Float
): ImagePreviewDisplayInfo {
    val normalizedUrl = url.trim()
    if (normalizedUrl.isBlank()) {
        return ImagePreviewDisplayInfo("", false)
    }
    // Non-HTTP sources are returned trimmed and unchanged, and never count as long.
    if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
        return ImagePreviewDisplayInfo(normalizedUrl, false)
    }

    // URLs that already carry a processing style are returned unchanged and are not queried.
    if (normalizedUrl.contains("?x-oss-process=style/")) {
        return ImagePreviewDisplayInfo(normalizedUrl, false)
    }

    return try {
        // Ask OSS for the image's file size and dimensions.
        val infoUrl = "$normalizedUrl?x-oss-process=image/info"
        val connection = URL(infoUrl).openConnection() as HttpURLConnection
        try {
            // The request waits at most 10 seconds to connect and 15 seconds for the response.
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.instanceFollowRedirects = true

            val statusCode = connection.responseCode
            if (statusCode == HttpURLConnection.HTTP_OK) {
                val responseBody = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(responseBody)
                // Missing or unparsable fields default to 0. A zero width makes the scaled height
                // 0, so that image is not treated as long.
                val fileSize = json.optJSONObject("FileSize")?.optString("value")?.toLongOrNull() ?: 0L
                val imageWidth = json.optJSONObject("ImageWidth")?.optString("value")?.toFloatOrNull() ?: 0f
                val imageHeight = json.optJSONObject("ImageHeight")?.optString("value")?.toFloatOrNull() ?: 0f
                // The height is scaled to the target width. For example, a width of 1000 and a
                // target of 1080 give a ratio of about 0.926, and a height of 5000 becomes 5400.
                val scaledHeight = if (imageWidth > 0f && targetWidth > 0f) {
                    val aspectRatio = imageWidth / targetWidth
                    imageHeight / aspectRatio
                } else {
                    0f
                }
                // A non-positive maxHeight never yields a long image. Long images keep the plain
                // display URL, and other images get the compressed URL, which is chosen using the
                // file size.
                val longImageCandidate = scaledHeight > maxHeight && maxHeight > 0f
                ImagePreviewDisplayInfo(
                    if (longImageCandidate) {
                        buildDisplayUrl(normalizedUrl)
                    } else {
                        buildCompressedDisplayUrl(normalizedUrl, fileSize)
                    },
                    longImageCandidate
                )
            } else {
                // A non-200 response falls back to the display URL with the flag off, just like
                // the exception path below.
                ImagePreviewDisplayInfo(buildDisplayUrl(normalizedUrl), false)
            }
        } finally {
            // The connection is released on every path, including parse errors, before the outer
            // catch maps them to the fallback.
            connection.disconnect()
        }
    } catch (e: Exception) {
        ImagePreviewDisplayInfo(buildDisplayUrl(normalizedUrl), false)
    }
}
