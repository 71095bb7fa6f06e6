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

// 循环分页的总轮数，初始页位于中间一轮
private const val IMAGE_PREVIEW_LOOP_CYCLES = 10000

/**
 * Maps a start index to a page in the middle round of an effectively endless pager, so the user
 * can swipe left or right many times before reaching an end. Example: 3 images, index 1 gives 3 *
 * 5000 + 1 = 15001, and 15001 mod 3 is 1.
 */
private fun previewPagerInitialPage(
    initialIndex: Int,
    imageCount: Int,
): Int {
    // With no images there is no middle round to place, so page 0 matches the empty page count
    // below.
    if (imageCount <= 0) return 0
    // Clamps the index so the page always lands inside the middle round, even when the requested
    // index is out of range.
    val safeIndex = initialIndex.coerceIn(0, imageCount - 1)
    return imageCount * (IMAGE_PREVIEW_LOOP_CYCLES / 2) + safeIndex
}

@Composable
fun CommonImagePreviewPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit,
) {
    val logger = remember { Logger("ImagePreviewPage") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    // Parsed once per params map; the later state lists are keyed on the parsed URL list.
    val params = remember(params) { params.toCommonImagePreviewParams() }
    val images = remember(params.urls) { mutableStateListOf<String>().apply { addAll(params.urls) } }
    // Starts with one blank entry per original URL. A blank entry means "not resolved yet", and
    // the content falls back to the original URL.
    val resolvedUrls = remember(params.urls) {
        mutableStateListOf<String>().apply {
            repeat(params.urls.size) { add("") }
        }
    }
    val longImages = remember(params.urls) {
        mutableStateListOf<Boolean>().apply {
            repeat(params.urls.size) { add(false) }
        }
    }
    val initialIndex = params.index.coerceIn(0, (images.size - 1).coerceAtLeast(0))
    val initialPage = previewPagerInitialPage(initialIndex, images.size)
    // The page count is Int.MAX_VALUE so swiping feels unbounded. The starting page is chosen so
    // that page mod image count gives the index to show.
    val pagerState = rememberPagerState(
        initialPage = initialPage,
        pageCount = { if (images.isEmpty()) 0 else Int.MAX_VALUE },
    )
    val shareDrawerController = remember { ShareDrawerController() }

    var currentIndex by remember { mutableIntStateOf(initialIndex) }
    var savingCurrentImage by remember { mutableStateOf(false) }
    var currentPageScale by remember { mutableFloatStateOf(1f) }
    var currentPageOffsetX by remember { mutableFloatStateOf(0f) }
    var currentPageOffsetY by remember { mutableFloatStateOf(0f) }
    var closing by remember { mutableStateOf(false) }

    val fullParams = params.mode == "full"
    val overlayParams = params.mode == "overlay"

    fun resetTransform() {
        currentPageScale = 1f
        currentPageOffsetX = 0f
        currentPageOffsetY = 0f
    }

    // Recomputes the long-image flags and display URLs when the URL list or the screen size
    // changes. The screen size is turned from dp into pixels using the display density.
    LaunchedEffect(params.urls, configuration.screenWidthDp, configuration.screenHeightDp) {
        val screenWidth = withContext(Dispatchers.Main) {
            configuration.screenWidthDp * context.resources.displayMetrics.density
        }
        val screenHeight = withContext(Dispatchers.Main) {
            configuration.screenHeightDp * context.resources.displayMetrics.density
        }
        images.forEachIndexed { index, url ->
            val previewInfo = withContext(Dispatchers.IO) {
                loadImagePreviewInfo(url, screenWidth, screenHeight)
            }
            // The index checks guard against the lists being replaced while this loop suspends on
            // IO.
            if (index in longImages.indices) longImages[index] = previewInfo.isLongImage
            // Only fills slots that are still blank, so a display URL resolved earlier is kept
            // when the screen size changes.
            if (index in resolvedUrls.indices && resolvedUrls[index].isBlank()) {
                resolvedUrls[index] = previewInfo.displayUrl
            }
        }
    }

    // Maps the pager page back to an image index and clears zoom and pan, so a new page never
    // inherits the previous page's transform.
    LaunchedEffect(pagerState.currentPage, images.size) {
        currentIndex = previewImageIndex(pagerState.currentPage, images.size)
        resetTransform()
    }

    DisposableEffect(Unit) {
        closing = false
        onDispose { closing = true }
    }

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
            // Swiping is turned off while zoomed in, so horizontal drags pan the image instead of
            // changing the page.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = currentPageScale <= 1f,
            ) { page ->
                ImagePreviewPageContent(
                    index = previewImageIndex(page, images.size),
                    images = images,
                    resolvedUrls = resolvedUrls,
                    scale = currentPageScale,
                    offsetX = currentPageOffsetX,
                    offsetY = currentPageOffsetY,
                    onScaleChange = { currentPageScale = it },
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
                        // Shows 0/0 when there are no images; otherwise shows a one-based
                        // position.
                        append(if (images.isNotEmpty()) currentIndex + 1 else 0)
                        append("/")
                        append(images.size)
                    },
                    onBack = onBack,
                    backgroundColor = Color(0x33000000),
                    titleColor = Color.White,
                    contentColor = Color.White,
                )
            }
        }

        if (images.isNotEmpty() && fullParams) {
            ImagePreviewBottomBar(
                onDownload = {
                    images.getOrNull(currentIndex)?.let { url ->
                        if (!savingCurrentImage) {
                            savingCurrentImage = true
                            scope.launch {
                                saveImageToDownloadsFromFile(
                                    sourceUrl = url,
                                    fileName = "",
                                ).fold(
                                    onSuccess = { uri ->
                                        logger.d("下载完成 → $uri")
                                        context.toast("已加入相册")
                                    },
                                    onFailure = { e ->
                                        logger.e("下载失败", e)
                                    },
                                )
                                // Cleared after both success and failure, so the download action
                                // becomes usable again.
                                savingCurrentImage = false
                            }
                        }
                    }
                },
                onShare = {
                    images.getOrNull(currentIndex)?.let { url ->
                        scope.launch {
                            val file = ShareUtils.downloadToInternal(context, url)
                            // A failed download only shows a toast and never reaches the share
                            // sheet.
                            if (file == null) {
                                context.toast("下载图片失败")
                                return@launch
                            }
                            ShareUtils.shareImage(context, file, "分享图片")
                        }
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 50.dp)
                    .zIndex(10f),
            )
        }

        ShareDrawer(
            controller = shareDrawerController,
            modifier = Modifier.zIndex(100f),
        )
    }
}

@Composable
private fun ImagePreviewPageContent(
    index: Int,
    images: List<String>,
    resolvedUrls: List<String>,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    onScaleChange: (Float) -> Unit,
) {
    // 优先使用解析后的展示地址，尚未解析时回退到原始地址
    val url = resolvedUrls.getOrNull(index)?.takeIf { it.isNotBlank() } ?: images.getOrNull(index)

    // Only null when the index is outside both lists.
    if (url == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "图片无法加载",
                color = Color(0xFFB0B0B0),
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
        }
        return
    }

    PinchImagePreviewPage(
        url = url,
        scale = scale,
        offsetX = offsetX,
        offsetY = offsetY,
        onScaleChange = onScaleChange,
        modifier = Modifier.fillMaxSize(),
    )
}
