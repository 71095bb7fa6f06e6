/*
 * Shows a detection report as one of two poster layouts in a looping horizontal pager, and lets
 * the user save or share the current poster as an image or a PDF. Navigation params are parsed
 * into a PuzzleState by lenient helpers that accept maps, JSONObject, JSONArray or JSON text under
 * several alias keys; when a share link exists, a QR code image is then requested and stored in
 * the same state. Two effects keep the pager page, the bottom tab bar and PuzzleState.puzzleIndex
 * in step, and each drawn poster writes its on-screen rectangle into a shared Rect state. A share
 * or download action resolves a file path from the cached path, a snapshot of the view cut to that
 * rectangle, or a downloaded copy of the poster source, and the isSharing flag turns away a second
 * action while one is running.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import android.view.View
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.systemShareService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.ComposeView
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import cn.valrorio.common.services.displayService
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.userService
import java.io.File
import kotlin.math.ceil
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import android.util.Log

/**
 * Reference screen width from which the fixed poster card size is derived; the card is laid out at
 * this size and only then scaled to the real width.
 */
private val POSTER_BASE_SCREEN_WIDTH = 375.dp
/**
 * 375dp × 0.8666667 gives a 325dp wide card. POSTER_WIDTH_RATIO is a const, so it is inlined here
 * even though it is declared below.
 */
private val POSTER_CARD_WIDTH = POSTER_BASE_SCREEN_WIDTH * POSTER_WIDTH_RATIO
/**
 * 375dp × 1.2266667 gives a 460dp tall card, so the card keeps a 325:460 aspect ratio.
 */
private val POSTER_CARD_HEIGHT = POSTER_BASE_SCREEN_WIDTH * POSTER_HEIGHT_RATIO
/**
 * Equal to 728/840, the same factor DetectionPuzzlePosterFrame applies to the available width,
 * which keeps the drawn box and the scaled card the same size.
 */
private const val POSTER_WIDTH_RATIO = 0.8666667f
private const val POSTER_HEIGHT_RATIO = 1.2266667f
/**
 * The exported JPEG is 650×920 pixels, exactly twice the 325×460 dp card, so a crop with the
 * card's aspect ratio is resized without distortion.
 */
private const val POSTER_EXPORT_WIDTH = 650
private const val POSTER_EXPORT_HEIGHT = 920

/**
 * Shared poster colours: blue for headings and car details, dark grey for body text, black for the
 * notice text.
 */
private val posterBlue = Color(0xFF00458B)
private val posterText = Color(0xFF333333)
private val posterBlack = Color(0xFF000000)
/**
 * Background behind the whole page, the nav bar and every pager page.
 */
private val viewerBlack = Color(0xFF000000)
/**
 * Background of the bottom tab strip; selectedRed fills and borders the chosen tab.
 */
private val tabBarGray = Color(0xFF454545)
private val selectedRed = Color(0xFFFF0000)

private const val POSTER_DESIGN_SCREEN_WIDTH = 750f
private const val PDF_ICON_URL = "https://assets.autobook.example/app/PDF.png"
private const val CAR_FIRE = "https://assets.autobook.example/app/report/car-fire.png"
private const val CAR_ACCIDENT = "https://assets.autobook.example/app/report/car-accident.png"
private const val CAR_WATER = "https://assets.autobook.example/app/report/car-water.png"
private const val IDENTITY_NO_REAL = "https://assets.autobook.example/app/report/no-realname.png"
private const val IDENTITY_REAL = "https://assets.autobook.example/app/report/realname.png"
private const val OK_ICON = "https://assets.autobook.example/app/report/ok.png"
private const val DETECTION_TIP = "https://assets.autobook.example/app/report/detection-tip.png"
private const val PUZZLE_BG = "https://assets.autobook.example/app/report/puzzle-bg.png"
private const val DETECTION_TIP2 = "https://assets.autobook.example/app/report/detection-tip2.png"
private const val NO_WATER = "https://assets.autobook.example/app/report/no-water.png"
private const val NO_FIRE = "https://assets.autobook.example/app/report/no-fire.png"
private const val NO_ACCIDENT = "https://assets.autobook.example/app/report/no-accident.png"
private const val X_ICON = "https://assets.autobook.example/app/report/x.png"
private const val X2_ICON = "https://assets.autobook.example/app/report/x2.png"
private const val PUZZLE_TRACE_TAG = "DetectionPuzzleTrace"

/**
 * The pager reports this many virtual pages; each page number is mapped onto a tab with
 * Math.floorMod, so swiping in either direction keeps cycling through the two posters for
 * thousands of pages.
 */
private const val PAGER_VIRTUAL_COUNT = 10000

/**
 * Puzzle, PuzzlePage and CashbookCarDetectionReportPuzzlePageBuilder are interchangeable entry
 * points; each forwards its arguments unchanged to BookCarDetectionDetectionReportPuzzlePuzzlePage
 * with the default modifier.
 */
@Composable
fun Puzzle(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarDetectionDetectionReportPuzzlePuzzlePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun PuzzlePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarDetectionDetectionReportPuzzlePuzzlePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CashbookCarDetectionReportPuzzlePageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarDetectionDetectionReportPuzzlePuzzlePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Middle of the virtual range. With two tabs, PAGER_INITIAL_PAGE is 5000 − floorMod(5000, 2) =
 * 5000, which maps to tab 0 and leaves 5000 pages before it and 4999 after it.
 */
private const val PAGER_LOOP_COUNT = 5000

private const val IMAGE_BASE_URL = "https://download.carapp.example"

/**
 * 拼图 Tab 列表
 */
val puzzleTabs: List<PuzzleTabItem> = listOf(
    PuzzleTabItem(url = "https://download.app.example/poster/puzzle/detection-01.png"),
    PuzzleTabItem(url = "https://download.app.example/poster/puzzle/detection-02.png")
)

// Start inside the looping page range, aligned to the first tab.
private val PAGER_INITIAL_PAGE =
    PAGER_LOOP_COUNT - Math.floorMod(PAGER_LOOP_COUNT, puzzleTabs.size)

/**
 * Page host: owns the pager state, the PuzzleState holder and the two poster bounds holders, and
 * passes all of them to the pager pages, the tab bar and the share functions, which read and write
 * them through MutableState.
 */
@Composable
fun BookCarDetectionDetectionReportPuzzlePuzzlePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Scope bound to this composition; the QR request, the behaviour logs and the share coroutines
    // started with it are cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    // Starts on the tab-0 page in the middle of the virtual range so the user can swipe both ways
    // from the first poster.
    val state =
        rememberPagerState(
            initialPage = PAGER_INITIAL_PAGE,
            pageCount = { PAGER_VIRTUAL_COUNT },
        )
    // The Android View hosting this composition; exportPosterSnapshot draws this whole view and
    // then cuts out the poster rectangle.
    val uniView = LocalView.current
    // Single source of truth for report data, QR image, selected tab, open overlay and the
    // isSharing flag; every change is made by copying the current value.
    val pageState = remember { mutableStateOf(PuzzleState()) }
    // Despite its name, this receives the bounds of the tab-0 poster (passed to PuzzlePage as
    // firstPosterBounds). It stays Rect.Zero until that poster is laid out, and
    // exportPosterSnapshot clamps Rect.Zero to a 1×1 pixel crop at the top-left corner.
    val overlayState = remember { mutableStateOf(Rect.Zero) }
    // Receives the bounds of the framed tab-1 poster (secondPosterBounds in PuzzlePage) and is
    // read when puzzleIndex is anything other than 0.
    val scaleState = remember { mutableStateOf(Rect.Zero) }

    // Keyed on params, so a new params map re-parses the report, resets the selected tab to 0 and
    // requests the QR code again.
    LaunchedEffect(params) {
        tracePuzzle("page.params keys=${params.keys.joinToString()} summary=${params.traceSummary()}")
        val next = params.toPuzzleState()
        if (next == null) {
            tracePuzzle("page.params parse failed")
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }

        tracePuzzle(
            "page.parsed number=${next.info.number} skeleton=${next.info.skeleton.traceSectionSummary()} " +
                "water=${next.info.water.traceSectionSummary()} fire=${next.info.fire.traceSectionSummary()} " +
                "template2Items=${next.info.skeleton.firstItems().size}/${next.info.water.firstItems().size}/${next.info.fire.firstItems().size}",
        )
        // The PDF share data is stored already normalised so later shares read it directly, and
        // puzzleIndex is reset so the selected tab starts on the first poster.
        pageState.value = next.copy(pdfData = next.normalizedPdfData(), puzzleIndex = 0)
        // Logged on the IO dispatcher without waiting, so the QR request below is not delayed by
        // the log call.
        reportLog(scope, "查看", "检测报告首图")

        // Without a share link there is nothing to encode, so no QR request is made and template 0
        // keeps its blank 72dp placeholder.
        if (next.shareData.href.isBlank()) {
            return@LaunchedEffect
        }

        // Any exception from the request or from parsing the response is only traced, so a failed
        // QR lookup leaves the already parsed report on screen.
        runCatching {
            // The network call runs on the IO dispatcher; the state writes after it happen back on
            // the composition's dispatcher.
            val response = withContext(Dispatchers.IO) { fetchQrcodeResponse(next) }
            // responseCode reads "code", then "status", then "responseCode", so a body carrying
            // only {"status": 200} also counts as success.
            if (response.responseCode() == 200) {
                val data = response["data"]
                // parseQrcode accepts a plain string or a nested record under several keys and
                // turns a bare base64 payload into a data URI.
                val qrCodeUrl = data.parseQrcode()
                tracePuzzle("qrcode.response codeImageBlank=${qrCodeUrl.isBlank()} raw=${data.traceType()}")
                if (qrCodeUrl.isNotBlank()) {
                    // Only a non-blank result replaces the state: the QR image is set, the tab
                    // goes back to 0, and clearPosterPath is applied to the copied state.
                    pageState.value =
                        pageState.value
                            .copy(codeImg = qrCodeUrl, puzzleIndex = 0)
                            .clearPosterPath()
                }
            }
        }.onFailure {
            tracePuzzle("qrcode.request failed ${it.message.orEmpty()}")
        }
    }

    // Tab-to-pager sync: when puzzleIndex changes, the pager scrolls by the difference from its
    // own tab. Example: currentPage 5001 is tab 1; choosing tab 0 animates to 5001 + (0 − 1) =
    // 5000.
    LaunchedEffect(pageState.value.puzzleIndex) {
        val index = Math.floorMod(state.currentPage, puzzleTabs.size)
        // The inequality check stops this effect and the one below from feeding each other,
        // because after a swipe both already agree.
        if (index != pageState.value.puzzleIndex) {
            state.animateScrollToPage(state.currentPage + (pageState.value.puzzleIndex - index))
        }
    }

    // Pager-to-tab sync: a swipe changes currentPage, and its floorMod against the tab count
    // becomes the selected tab. Example: swiping back from 5000 to 4999 gives floorMod(4999, 2) =
    // 1.
    LaunchedEffect(state.currentPage) {
        val index = Math.floorMod(state.currentPage, puzzleTabs.size)
        if (pageState.value.puzzleIndex != index) {
            pageState.value =
                pageState.value.copy(puzzleIndex = index)
        }
    }

    // The column holds the nav bar, pager and tabs; the overlay is declared after it inside the
    // same Box, so it is drawn on top and covers the whole page.
    Box(modifier = modifier.fillMaxSize().background(viewerBlack)) {
            Column(modifier = Modifier.fillMaxSize().background(viewerBlack)) {
                // The right-hand buttons only set overlayMode; the actual share or download starts
                // from the overlay panel.
                NavBar(
                    title = "",
                    navBackgroundColor = viewerBlack,
                    titleColor = Color.White,
                    backIconColor = Color.White,
                    onBackClick = onBack,
                    rightButton = {
                        DetectionPuzzleRightButtons(
                            onShareTap = { pageState.value = pageState.value.copy(overlayMode = PuzzleOverlayMode.SHARE) },
                            onDownloadTap = { pageState.value = pageState.value.copy(overlayMode = PuzzleOverlayMode.DOWNLOAD) },
                        )
                    },
                )
            // weight(1f) gives the pager all height left between the nav bar and the tab bar.
            HorizontalPager(
                state = state,
                modifier = Modifier.weight(1f).fillMaxWidth().background(viewerBlack),
            ) { page ->
                PuzzlePage(pageState, overlayState, scaleState, this, page)
            }
            // Tapping a tab only changes puzzleIndex; the effect keyed on puzzleIndex then scrolls
            // the pager.
            DetectionPuzzleTabBar(
                selectedIndex = pageState.value.puzzleIndex,
                onSelect = { index ->
                    tracePuzzle("detectionPuzzleTab.click index=$index")
                    if (index != pageState.value.puzzleIndex) {
                        pageState.value =
                            pageState.value.copy(puzzleIndex = index)
                    }
                },
            )
        }

        // The overlay exists only while overlayMode is non-null; each action callback starts
        // doShare, which clears overlayMode again before it begins.
        pageState.value.overlayMode?.let { overlayMode ->
            DetectionPuzzleOverlayPanel(
                mode = overlayMode,
                onClose = { closePanels(pageState) },
                onWxFriend = { shareToSession(scope, pageState, overlayState, scaleState, uniView) },
                onWxTimeline = { shareToTimeline(scope, pageState, overlayState, scaleState, uniView) },
                onDownloadImg = { shareImage(scope, pageState, overlayState, scaleState, uniView) },
                onDownloadPdf = { sharePdf(scope, pageState, overlayState, scaleState, uniView) },
            )
        }
    }
}

private fun unitAction() {}
private fun ignoreUnused(s: String, map: Map<String, String>) {}
/**
 * Returns the holder's current value; the share code calls it again after each suspension point so
 * it always works on the latest state rather than a captured copy.
 */
internal fun currentPuzzle(state: MutableState<PuzzleState>): PuzzleState = state.value
/**
 * Both readers return the current rectangle of the holder they are given; exportPosterPath decides
 * which holder to pass.
 */
private fun firstRect(state: MutableState<Rect>): Rect = state.value
private fun secondRect(state: MutableState<Rect>): Rect = state.value
/**
 * Launches the behaviour log on the IO dispatcher in the caller's scope and returns at once; the
 * caller never learns whether logging succeeded.
 */
internal fun reportLog(scope: CoroutineScope, type: String, content: String) {
    scope.launch(Dispatchers.IO) {
        systemService.reportBehaviorLog(type, content)
    }
}
/**
 * Clears overlayMode, which removes the overlay from composition on the next frame.
 */
private fun closePanels(state: MutableState<PuzzleState>) {
    state.value = currentPuzzle(state).copy(overlayMode = null)
}
/**
 * Stores a produced file path through withPosterPath so that resolvePosterPath returns it for
 * later actions on the same state.
 */
private fun cachePosterPath(state: MutableState<PuzzleState>, path: String) {
    state.value = currentPuzzle(state).withPosterPath(path)
}
/**
 * Returns an empty string when there is no current activity or application context. Tab 0 uses the
 * first bounds and any other index uses the second.
 */
private suspend fun exportPosterPath(state: MutableState<PuzzleState>, firstBounds: MutableState<Rect>, secondBounds: MutableState<Rect>, view: View): String {
    val activity = Uni.currentActivity ?: return ""
    val context = activity.applicationContext ?: return ""
    val bounds = if (currentPuzzle(state).puzzleIndex == 0) firstRect(firstBounds) else secondRect(secondBounds)
    // View.draw must run on the main thread; Main.immediate runs the snapshot inline when the
    // caller is already on the main dispatcher instead of posting it.
    return withContext(Dispatchers.Main.immediate) {
        exportPosterSnapshot(context, view, bounds, currentPuzzle(state).puzzleIndex)
    }
}
// Tries the cached path, then a fresh snapshot, then a downloaded copy of the source, falling back to the source itself.
private suspend fun resolvePosterPath(state: MutableState<PuzzleState>, firstBounds: MutableState<Rect>, secondBounds: MutableState<Rect>, view: View): String {
    // A non-blank cached path wins, so repeating a download or share does not capture the view
    // again.
    val cachedPath = currentPuzzle(state).currentPosterPath()
    if (cachedPath.isNotBlank()) return cachedPath
    val exportedPath = exportPosterPath(state, firstBounds, secondBounds, view)
    if (exportedPath.isNotBlank()) {
        // The snapshot path is cached before returning, so the next action reuses the same file.
        cachePosterPath(state, exportedPath)
        return exportedPath
    }
    // Snapshot failed, so the poster source from PuzzleState is tried; a blank source means no
    // path can be produced and the caller shows a failure toast.
    val sourcePath = currentPuzzle(state).currentPosterSource()
    if (sourcePath.isBlank()) return ""
    // Without an activity or context nothing can be downloaded, so the raw source string is handed
    // back as the result.
    val activity = Uni.currentActivity ?: return sourcePath
    val context = activity.applicationContext ?: return sourcePath
    // The download runs on the IO dispatcher; parseExt picks the cache file extension from the
    // source URL, defaulting to jpg.
    val downloadedPath = withContext(Dispatchers.IO) {
        downloadToCache(context, sourcePath, parseExt(sourcePath))
    }
    if (downloadedPath.isNotBlank()) {
        cachePosterPath(state, downloadedPath)
        return downloadedPath
    }
    // Download failed, so the source itself (possibly a remote URL) is returned and the save or
    // share call receives it unchanged.
    return sourcePath
}
/**
 * Shares a link whose title, summary and image come from the normalised PDF data, with linkUrl as
 * the target; returns whatever the share service reports.
 */
internal suspend fun sharePdfLink(state: MutableState<PuzzleState>, linkUrl: String): Boolean {
    val pdf = currentPuzzle(state).normalizedPdfData()
    return systemShareService.share(
        ShareContent(ShareType.LINK, pdf.title, pdf.summary, linkUrl, pdf.imageUrl)
    )
}

// One pager page: picks the poster template for the page and records its on-screen bounds.
@Composable
private fun PuzzlePage(state: MutableState<PuzzleState>,
               firstPosterBounds: MutableState<Rect>,
               secondPosterBounds: MutableState<Rect>,
               pagerScope: PagerScope,
               page: Int){
    with(pagerScope){
        // Maps the virtual page number onto a tab index; floorMod keeps the result in 0 until tab
        // count even for negative numbers.
        val index = Math.floorMod(page, puzzleTabs.size)
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).background(viewerBlack),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally){
            // Index 0 draws template 0, which wraps itself in the poster frame; every other index
            // draws template 1 inside the frame here.
            when (index) {
                0 -> {
                    DetectionPuzzlePosterTemplate0(currentPuzzle(state),
                        modifier = Modifier.onGloballyPositioned {
                            // boundsInRoot gives the poster's rectangle in the root layout's
                            // coordinates, and exportPosterSnapshot uses those values directly as
                            // pixel offsets into the drawn view.
                            firstPosterBounds.value = it.boundsInRoot()
                        })
                }
                else -> {
                    // The positioning modifier is set on the frame's inner box, so the recorded
                    // rectangle is the scaled poster itself rather than the padded full-width
                    // container.
                    DetectionPuzzlePosterFrame(
                        modifier = Modifier.onGloballyPositioned {
                            secondPosterBounds.value = it.boundsInRoot()
                        }) {
                        // Receives the no-font-padding text style as its fontKai argument and the
                        // same PuzzleState twice, once as info and once as state.
                        DetectionPuzzlePosterTemplate1(
                            currentPuzzle(state).info,
                            TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                            currentPuzzle(state),
                        )
                    }
                }
            }
        }
    }
}

// Saves or shares the current poster for one action ("IMG", "WXSceneSession", "WXSceneTimeline", "PDF"); a request made
// while another is still running is ignored.
private fun doShare(
    scope: CoroutineScope,
    state: MutableState<PuzzleState>,
    poster0Bounds: MutableState<Rect>,
    poster1Bounds: MutableState<Rect>,
    view: View,
    action: String,
) {
    // Returns at once while an earlier action is still marked as running.
    if (currentPuzzle(state).isSharing) return
    // The overlay is closed before the coroutine starts, so the poster is not covered by the scrim
    // when the view is drawn for the snapshot.
    closePanels(state)
    scope.launch {
        // isSharing is set inside the coroutine and reset in finally, so the flag is cleared after
        // success, failure, early return and cancellation alike.
        state.value = currentPuzzle(state).copy(isSharing = true)
        try {
            // Lets the sharing state be drawn before the poster is captured.
            withFrameNanos { }
            // The PDF action shows a "generating" message; every other action shows a generic
            // "please wait" message.
            Uni.showLoading(if (action == "PDF") "正在生成..." else "请稍候...")
            // May capture the view, download a file or return a cached path; see resolvePosterPath
            // for the order of attempts.
            val path = resolvePosterPath(state, poster0Bounds, poster1Bounds, view)
            // An empty path means every source failed. The early return still runs the finally
            // block, so loading is hidden again and isSharing is cleared.
            if (path.isBlank()) {
                Uni.hideLoading()
                Uni.showFailToast("生成失败，请重试")
                return@launch
            }
            // An action string outside the four handled values matches no branch and ends without
            // any toast.
            when (action) {
                "IMG" -> {
                    // Success and failure toasts come from saveImageToAlbum's callbacks; the
                    // download is logged right after the save is requested.
                    saveImageToAlbum(path)
                    reportLog(scope, "下载", "检测报告首图")
                }
                "WXSceneSession", "WXSceneTimeline" -> {
                    // Scene 1 targets the timeline and scene 0 a one-to-one chat session.
                    val scene = if (action == "WXSceneTimeline") 1 else 0
                    // Only a true result from weChatService counts as a share and is logged; false
                    // shows a share failure toast.
                    if (weChatService.shareImage(path, MessageConfig(title = "拼图", shareType = scene))) {
                        reportLog(scope, "微信分享", "检测报告首图")
                    } else {
                        Uni.showFailToast("分享失败")
                    }
                }
                "PDF" -> sharePdf(scope, state, path)
            }
        } catch (_: Exception) {
            Uni.showFailToast("操作失败，请稍后再试")
        } finally {
            // Runs on every exit path; hiding the loading indicator a second time after the
            // blank-path branch is harmless to the flow here.
            Uni.hideLoading()
            state.value = currentPuzzle(state).copy(isSharing = false)
        }
    }
}

/**
 * Friend-share entry for the overlay panel.
 */
private fun shareToSession(scope: CoroutineScope,
                           state: MutableState<PuzzleState>,
                           poster0Bounds: MutableState<Rect>,
                           poster1Bounds: MutableState<Rect>,
                           view: View){
    doShare(scope, state, poster0Bounds, poster1Bounds, view, "WXSceneSession")
}

/**
 * Timeline-share entry for the overlay panel.
 */
private fun shareToTimeline(scope: CoroutineScope,
                            state: MutableState<PuzzleState>,
                            poster0Bounds: MutableState<Rect>,
                            poster1Bounds: MutableState<Rect>,
                            view: View){
    doShare(scope, state, poster0Bounds, poster1Bounds, view, "WXSceneTimeline")
}

/**
 * Save-to-album entry for the overlay panel.
 */
private fun shareImage(scope: CoroutineScope,
                       state: MutableState<PuzzleState>,
                       poster0Bounds: MutableState<Rect>,
                       poster1Bounds: MutableState<Rect>,
                       view: View){
    doShare(scope, state, poster0Bounds, poster1Bounds, view, "IMG")
}

/**
 * PDF entry for the overlay panel; it shares the poster pipeline, so a poster path is resolved
 * before the PDF branch runs.
 */
private fun sharePdf(scope: CoroutineScope,
                     state: MutableState<PuzzleState>,
                     poster0Bounds: MutableState<Rect>,
                     poster1Bounds: MutableState<Rect>,
                     view: View){
    doShare(scope, state, poster0Bounds, poster1Bounds, view, "PDF")
}

/**
 * Nav bar actions: the download label opens the DOWNLOAD overlay and the share label opens the
 * SHARE overlay; neither starts work directly.
 */
@Composable
private fun DetectionPuzzleRightButtons(onShareTap: () -> Unit,
                                        onDownloadTap: () -> Unit){
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(modifier = Modifier.clickable(onClick = onDownloadTap),
            text = "下载",
            color = Color.White,
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold)
        // Padding comes before clickable, so the 14dp gap between the labels and the 8dp right
        // margin are not part of the tap area.
        Text(modifier = Modifier.padding(start = 14.dp, end = 8.dp).clickable(onClick = { onShareTap() }),
            text = "分享",
            color = Color.White,
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold)
    }
}

/**
 * Lays the poster out at the fixed 325×460 card size and scales it to the available width.
 * Example: maxWidth 360dp gives drawWidth = 360 × 728/840 = 312dp, drawHeight = 360 × 1.2266667 ≈
 * 441.6dp and scale = 312/325 = 0.96, and 460 × 0.96 = 441.6dp, so the scaled card fills the box
 * exactly.
 */
@Composable
private fun DetectionPuzzlePosterFrame(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // TopCenter centres the drawn box horizontally inside the full-width container.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 12.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // 海报按固定卡片尺寸排版，再整体缩放到容器宽度
        val drawWidth = maxWidth * (728f / 840f)
        // Taken from maxWidth rather than drawWidth; because 728/840 equals POSTER_WIDTH_RATIO,
        // this still equals the card height times scale.
        val drawHeight = maxWidth * POSTER_HEIGHT_RATIO
        // The floor of 0.01 keeps the scale positive when the measured width is zero.
        val scale = (drawWidth / POSTER_CARD_WIDTH).coerceAtLeast(0.01f)
        // The caller's modifier, including any bounds recorder, sits on this box, so the recorded
        // rectangle is exactly the visible scaled card.
        Box(
            modifier = modifier
                .width(drawWidth)
                .height(drawHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            // graphicsLayer scaling does not change layout size, so the card is measured at
            // 325×460 dp and only drawn smaller or larger.
            Box(
                modifier = Modifier
                    .width(POSTER_CARD_WIDTH)
                    .height(POSTER_CARD_HEIGHT)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        // Scaling around the top-left corner keeps the card pinned to the box
                        // origin; the default centre origin would shift it partly outside the
                        // recorded rectangle.
                        transformOrigin = TransformOrigin(0f, 0f)
                    },
                contentAlignment = Alignment.TopStart,
            ) { content() }
        }
    }
}
/**
 * Wraps template 0 in the scaling frame. allPass becomes isAcceptHandNote, which changes the tip
 * image height and the spacing under it.
 */
@Composable
private fun DetectionPuzzlePosterTemplate0(state: PuzzleState, modifier: Modifier = Modifier) {
    val info = state.info
    val pass = state.allPass()
    val textStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
    DetectionPuzzlePosterFrame(modifier = modifier) {
        detectionPuzzlePosterTemplate0Content(
            textStyle, info, state, pass)
    }
}

// 拼图检测海报模板
@Composable
fun detectionPuzzlePosterTemplate0Content(style: TextStyle, info: PuzzleReportInfo, state: PuzzleState, isAcceptHandNote: Boolean){
    // The first poster layout: title, report number, car photo and details, three verdict icons,
    // tip image, inspector and date, QR code and notice text, all over a stretched background.
    Box(
        modifier = Modifier
        .width(POSTER_CARD_WIDTH)
        .height(POSTER_CARD_HEIGHT),
        contentAlignment = Alignment.TopStart
    ){

        // FillBounds stretches the background to the exact card size regardless of the image's own
        // aspect ratio.
        AsyncImage(
            model = "https://assets.example/app/report/puzzle-bg.png",
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            // Header block takes 78% of the card width (about 253dp) and is pushed 70dp right of
            // the left edge.
            Column(
                modifier = Modifier
                    .width(POSTER_CARD_WIDTH * 0.78f)
                    .align(Alignment.Start)
                    .offset(x = 70.dp)
                    .padding(top = 52.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "车况检测报告",
                    color = posterBlue,
                    fontSize = getDisplayService().getFontSize(24f).sp,
                    fontWeight = FontWeight.Bold
                )

                // Font sizes pass through the display service's getFontSize before being used as
                // sp.
                Text(
                    text = "报告编号：${info.number}",
                    modifier = Modifier.padding(top = 6.dp),
                    color = posterText,
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    lineHeight = getDisplayService().getFontSize(10f).sp,
                    style = style
                )

                // 车辆图片和信息

                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // 车辆图片为空时使用默认海报图
                    AsyncImage(
                        model = info.bill.carImage.first.ifBlank { puzzleTabs[0].url },
                        contentDescription = null,
                        modifier = Modifier
                            .size(56.dp, 42.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        contentScale = ContentScale.Crop
                    )

                    // Fixed 145dp width with one line per field, so long car names and VINs are
                    // ellipsised instead of widening the header.
                    Column(
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .width(145.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // carName joins brand and series; see carName for the case where one of
                        // them is blank.
                        Text(
                            text = info.carName(),
                            color = posterBlue,
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = getDisplayService().getFontSize(12f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = style
                        )
                        Text(
                            text = "车架号：${info.bill.carVIN}",
                            modifier = Modifier.padding(top = 1.dp),
                            color = posterBlue,
                            fontSize = getDisplayService().getFontSize(9f).sp,
                            lineHeight = getDisplayService().getFontSize(9f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = style
                        )
                        Text(
                            text = "首次上牌：${info.bill.firstLicenceDate}",
                            modifier = Modifier.padding(top = 1.dp),
                            color = posterBlue,
                            fontSize = getDisplayService().getFontSize(9f).sp,
                            lineHeight = getDisplayService().getFontSize(9f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = style
                        )
                    }
                }
            }

            Text(
                text = "检测结果判定：",
                modifier = Modifier.padding(start = 0.dp, top = 14.dp, end = 0.dp, bottom = 8.dp),
                color = posterText,
                fontSize = getDisplayService().getFontSize(12f).sp,
                lineHeight = getDisplayService().getFontSize(12f).sp,
                style = style,
            )

            // Three 78dp verdict items take 234dp, centred in a row that is 80% of the card,
            // 260dp.
            Row(
                modifier = Modifier
                    .width(POSTER_CARD_WIDTH * 0.8f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Each verdict depends only on the status of the first section of its category;
                // see sectionError.
                DetectionPuzzleResultItem(state.accidentImage(), state.accidentTitle())
                DetectionPuzzleResultItem(state.waterImage(), state.waterTitle())
                DetectionPuzzleResultItem(state.fireImage(), state.fireTitle())
            }

            // 主体内容
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
            ) {
                // Left column is 47.47% of the card width, about 154dp, shifted 40dp in from the
                // left.
                Column(
                    modifier = Modifier
                        .width(POSTER_CARD_WIDTH * 0.4747f)
                        .offset(x = 40.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // When every category passes the tip image is 50dp tall with 12dp below it;
                    // otherwise it is 62dp tall with 8dp below it.
                    AsyncImage(
                        model = state.detectionTipImage(),
                        contentDescription = null,
                        modifier = Modifier
                            .width(145.dp)
                            .height(if (isAcceptHandNote) 50.dp else 62.dp),
                        alignment = Alignment.TopStart,
                        contentScale = ContentScale.Fit
                    )

                    Row(
                        modifier = Modifier.padding(top = if (isAcceptHandNote) 12.dp else 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "检测师：${info.detectionPerson}",
                            color = posterText,
                            fontSize = getDisplayService().getFontSize(10f).sp,
                            lineHeight = getDisplayService().getFontSize(10f).sp,
                            style = style
                        )
                        // The identity icon is chosen by the exact detectionIdentity text; see
                        // identityImage.
                        AsyncImage(
                            model = state.identityImage(),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 6.dp)
                                .height(12.dp)
                                .width(48.dp),
                            contentScale = ContentScale.Fit
                        )
                    }

                    Text(
                        text = "检测日期：${info.detectionDate}",
                        modifier = Modifier.padding(top = 4.dp),
                        color = posterText,
                        fontSize = getDisplayService().getFontSize(10f).sp,
                        lineHeight = getDisplayService().getFontSize(10f).sp,
                        style = style
                    )
                }

                // QR column is pinned to the top end of the row and pulled 35dp back from the
                // right edge.
                Column(
                    modifier = Modifier
                        .width(82.dp)
                        .align(Alignment.TopEnd)
                        .offset(x = (-35).dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Before the QR response arrives, or when it yields nothing, an empty 72dp box
                    // keeps the caption in the same place.
                    if (state.codeImg.isNotBlank()) {
                        AsyncImage(
                            model = state.codeImg,
                            contentDescription = null,
                            modifier = Modifier.size(72.dp),
                            contentScale = ContentScale.FillBounds
                        )
                    } else {
                        Box(modifier = Modifier.size(72.dp))
                    }
                    Text(
                        text = "扫码查看检测报告详情",
                        modifier = Modifier.padding(top = 4.dp),
                        color = posterText,
                        fontSize = getDisplayService().getFontSize(8f).sp,
                        lineHeight = getDisplayService().getFontSize(8f).sp,
                        style = style,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Notice lines share a 40dp left inset; the second line is limited to 75% of the card
            // width so it wraps.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "温馨提示：",
                    modifier = Modifier.padding(start = 40.dp),
                    color = posterBlack,
                    fontSize = getDisplayService().getFontSize(8f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(8f).sp,
                    style = style
                )
                Text(
                    text = "1. 此证书手写无效，车辆信息与车况信息仅供参考，请以实车为准；",
                    modifier = Modifier.padding(start = 40.dp, top = 2.dp),
                    color = posterBlack,
                    fontSize = getDisplayService().getFontSize(8f).sp,
                    lineHeight = getDisplayService().getFontSize(8f).sp,
                    style = style
                )
                Text(
                    text = "2. 享90天回购保障的车辆请在销售合同中注明“享90天回购保障”，否则单独出具此证书不具备合同效力。",
                    modifier = Modifier
                        .width(POSTER_CARD_WIDTH * 0.75f)
                        .padding(start = 40.dp, top = 1.dp),
                    color = posterBlack,
                    fontSize = getDisplayService().getFontSize(8f).sp,
                    lineHeight = getDisplayService().getFontSize(8f).sp,
                    style = style
                )
            }
        }
    }
}

/**
 * The second poster layout: header, verdict icons, inspector and tip row, then three item grids.
 * fontKai is whatever style the caller passes; PuzzlePage passes a style that only turns off font
 * padding.
 */
@Composable
fun DetectionPuzzlePosterTemplate1(
    info: PuzzleReportInfo,
    fontKai: TextStyle,
    state: PuzzleState
) {
    Box(
        modifier = Modifier
            .width(POSTER_CARD_WIDTH)
            .height(POSTER_CARD_HEIGHT),
        contentAlignment = Alignment.TopStart
    ) {
        // Same stretched-background approach as template 0, but the header is offset 92dp and
        // limited to 68% of the card width.
        AsyncImage(
            model = "https://download.carposter.example/app/report/puzzle-bg.png",
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier
                    .width(POSTER_CARD_WIDTH * 0.68f)
                    .align(Alignment.Start)
                    .offset(x = 92.dp)
                    .padding(top = 50.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "车况检测报告",
                    color = posterBlue,
                    fontSize = displayService.getFontSize(23f).sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "报告编号：${info.number}",
                    modifier = Modifier.padding(top = 4.dp),
                    color = posterText,
                    fontSize = displayService.getFontSize(11f).sp,
                    lineHeight = displayService.getFontSize(11f).sp,
                    style = fontKai
                )
                // A smaller 44×33 dp car image than template 0, next to a 150dp text column.
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Without a car photo the first tab image is shown instead
                    AsyncImage(
                        model = info.bill.carImage.first.ifBlank { puzzleTabs[0].url },
                        contentDescription = null,
                        modifier = Modifier
                            .size(width = 44.dp, height = 33.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        contentScale = ContentScale.Crop
                    )
                    Column(
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .width(150.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The car name may take two lines here, with a 13sp line height against an
                        // 11sp font.
                        Text(
                            text = info.carName(),
                            color = posterBlue,
                            fontSize = displayService.getFontSize(11f).sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = displayService.getFontSize(13f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = fontKai
                        )
                        Text(
                            text = "车架号：${info.bill.carVIN}",
                            modifier = Modifier.padding(top = 2.dp),
                            color = posterBlue,
                            fontSize = displayService.getFontSize(6f).sp,
                            lineHeight = displayService.getFontSize(6f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = fontKai
                        )
                        Text(
                            text = "首次上牌：${info.bill.firstLicenceDate}",
                            color = posterBlue,
                            fontSize = displayService.getFontSize(6f).sp,
                            lineHeight = displayService.getFontSize(6f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = fontKai
                        )
                    }
                }
            }
            // The verdict row spans the full card width and centres its three 78dp items.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                DetectionPuzzleResultItem(state.accidentImage(), state.accidentTitle())
                DetectionPuzzleResultItem(state.waterImage(), state.waterTitle())
                DetectionPuzzleResultItem(state.fireImage(), state.fireTitle())
            }
            // Inspector details on the left and the tip image on the right, spread apart across
            // 80% of the card and nudged 10dp right.
            Row(
                modifier = Modifier
                    .width(POSTER_CARD_WIDTH * 0.8f)
                    .offset(x = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.width(120.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "检测师：${info.detectionPerson}",
                            color = posterText,
                            fontSize = displayService.getFontSize(8f).sp,
                            lineHeight = displayService.getFontSize(8f).sp,
                            style = fontKai
                        )
                        AsyncImage(
                            model = state.identityImage(),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .height(9.dp)
                                .width(40.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                    Text(
                        text = "检测日期：${info.detectionDate}",
                        color = posterText,
                        fontSize = displayService.getFontSize(8f).sp,
                        lineHeight = displayService.getFontSize(8f).sp,
                        style = fontKai
                    )
                }
                AsyncImage(
                    model = state.detectionTipImage(),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 20.dp)
                        .width(120.dp)
                        .height(36.dp),
                    contentScale = ContentScale.Fit
                )
            }
            // Each grid shows firstItems of its category, the items of the first section that has
            // any; water and fire get a 2dp gap above them.
            Column(
                modifier = Modifier
                    .width(POSTER_CARD_WIDTH * 0.8f)
                    .offset(x = 10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                DetectionPuzzleAttrSection("事故车排查", state.info.skeleton.firstItems())
                DetectionPuzzleAttrSection("泡水车排查", state.info.water.firstItems(), 2)
                DetectionPuzzleAttrSection("火烧车排查", state.info.fire.firstItems(), 2)
            }
        }
    }
}

// Detection puzzle result item: a small column with an icon above a blue title.
@Composable
private fun DetectionPuzzleResultItem(iconUrl: String, title: String) {
    // Fixed 78dp width so the three items line up the same way in both templates.
    Column(
        modifier = Modifier.width(78.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AsyncImage(
            model = iconUrl,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            contentScale = ContentScale.Fit
        )
        // A single line with no font padding keeps the title right under the 28dp icon.
        Text(
            text = title,
            modifier = Modifier.padding(top = 2.dp),
            fontSize = displayService.getFontSize(9f).sp,
            lineHeight = displayService.getFontSize(9f).sp,
            fontWeight = FontWeight.Bold,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            maxLines = 1,
            color = posterBlue
        )
    }
}

// Titled divider header followed by the report's sub-items laid out in rows of four.
@Composable
private fun DetectionPuzzleAttrSection(
    title: String,
    items: List<PuzzleReportSubItem>,
    topMargin: Int = 0
) {
    // Item labels use a 5sp base size through the display service, the smallest text on the
    // posters.
    val style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
    val itemFontSize = displayService.getFontSize(5f).sp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topMargin.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = posterBlue,
                fontSize = displayService.getFontSize(6f).sp,
                lineHeight = displayService.getFontSize(6f).sp,
                fontWeight = FontWeight.Bold,
                style = style
            )
            // weight(1f) lets the divider take all width left after the title.
            HorizontalDivider(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 6.dp, end = 2.dp),
                color = Color(0xFFDCDCDC),
                thickness = 0.5.dp
            )
        }

        // An empty list shows a placeholder line instead of an empty grid.
        if (items.isEmpty()) {
            Text(
                text = "暂无检测项",
                modifier = Modifier.padding(top = 1.dp),
                color = Color(0xFF606060),
                fontSize = itemFontSize,
                lineHeight = itemFontSize,
                style = style
            )
        } else {
            // Rows of four. Example: ten items give rows of 4, 4 and 2; each cell is 58dp, so a
            // full row needs 232dp.
            items.chunked(4).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    rowItems.forEach { item ->
                        Row(
                            modifier = Modifier
                                .width(58.dp)
                                .height(9.dp)
                                .padding(end = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Severe and slight statuses get distinct marks; any other status,
                            // including blank or null, gets the ok mark.
                            AsyncImage(
                                model = statusIconUrl(item.status),
                                contentDescription = null,
                                modifier = Modifier.size(4.dp),
                                contentScale = ContentScale.Fit
                            )
                            // weight(1f) plus one line with ellipsis keeps each label inside its
                            // 58dp cell after the status icon.
                            Text(
                                text = shortItemName(item.name),
                                modifier = Modifier
                                    .padding(start = 2.dp)
                                    .weight(1f),
                                color = posterText,
                                fontSize = itemFontSize,
                                lineHeight = itemFontSize,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = style
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 底部 Tab 栏背景灰 #454545 */
/** 选中 Tab 红 #FF0000 */


/** 底部拼图 Tab 栏：每项 64×90，选中时背景和边框为红色 */
@Composable
private fun DetectionPuzzleTabBar(
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    // Scroll state for the tab strip; it is remembered here, so it survives recomposition while
    // the tab bar stays in composition.
    val scrollState = rememberScrollState()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = tabBarGray)
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // The strip scrolls horizontally, so more tabs than fit on screen still lay out in one
        // row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp)
                .horizontalScroll(scrollState)
                .padding(start = 13.dp, end = 13.dp, top = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tab order follows puzzleTabs, and each position is the index that onSelect receives
            // and that the pager maps pages onto.
            puzzleTabs.forEachIndexed { index, item ->
                val isSelected = selectedIndex == index
                // Keyed on onSelect and index, so a new click lambda is built only when either of
                // them changes.
                val onTabClick = remember(onSelect, index) { { onSelect(index) } }
                // Padding is applied before background and border, so the 13dp gap to the next tab
                // stays outside the coloured tile.
                Column(
                    modifier = Modifier
                        .width(64.dp)
                        .height(90.dp)
                        .padding(end = 13.dp)
                        .background(
                            color = if (isSelected) selectedRed else Color(0xFF333333),
                            shape = RoundedCornerShape(3.dp)
                        )
                        .border(4.dp, if (isSelected) selectedRed else Color(0xFF333333), RoundedCornerShape(3.dp))
                        .clickable(onClick = onTabClick),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Crop fills the tile with the tab image and trims any overflow instead of
                    // letting it fit inside.
                    AsyncImage(
                        model = item.url,
                        contentDescription = null,
                        modifier = Modifier
                            .width(57.dp)
                            .height(84.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
}

// Overlay panel that sits over the puzzle and offers the share or download rows.
@Composable
private fun DetectionPuzzleOverlayPanel(
    mode: PuzzleOverlayMode,
    onClose: () -> Unit,
    onWxFriend: () -> Unit,
    onWxTimeline: () -> Unit,
    onDownloadImg: () -> Unit,
    onDownloadPdf: () -> Unit,
) {
    // Semi-transparent scrim over the whole page; a tap anywhere outside the panel calls onClose.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickable { onClose() },
        contentAlignment = Alignment.Center,
    ) {
        // The panel is 65% of the screen width and centred by the scrim's content alignment.
        Column(
            Modifier
                .fillMaxWidth(0.65f)
                .background(
                    color = colorResource(id = R.color.color_FFFFFF),
                    shape = RoundedCornerShape(5.dp),
                )
                // Consumes clicks so tapping the panel does not close the overlay.
                .clickable { },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // SHARE shows the two chat share rows; every other mode, which is DOWNLOAD where it is
            // set here, shows image and PDF download rows.
            when (mode) {
                PuzzleOverlayMode.SHARE -> {
                    DetectionPuzzleShareRow(R.drawable.wx, "微信好友", onWxFriend)
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = colorResource(id = R.color.color_F0F0F0),
                    )
                    DetectionPuzzleShareRow(R.drawable.wx_moments, "微信朋友圈", onWxTimeline)
                }
                else -> {
                    DetectionPuzzleShareRow(R.drawable.detection_img, "下载图片", onDownloadImg)
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = colorResource(id = R.color.color_F0F0F0),
                    )
                    DetectionPuzzleShareRow(R.drawable.detection_pdf, "下载PDF文件", onDownloadPdf)
                }
            }
        }
    }
}

/**
 * One 80dp tappable row: a drawable icon inset 30dp and a bold label 20dp after it.
 */
@Composable
private fun DetectionPuzzleShareRow(
    icon: Int,
    title: String,
    onTap: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onTap),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 30.dp)
                .size(33.dp),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = title,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 20.dp),
        )
    }
}

// A section counts as failed when its first entry is rated severe or slight.
private fun PuzzleState.sectionError(sections: List<PuzzleReportSection>): Boolean = sections.firstOrNull()?.status.orEmpty().let { status ->
    status == "严重" || status == "轻微"
}

/**
 * Only the first skeleton section's status decides whether the accident verdict fails.
 */
private fun PuzzleState.skeletonError(): Boolean = sectionError(info.skeleton)

private fun PuzzleState.waterError(): Boolean = sectionError(info.water)

private fun PuzzleState.fireError(): Boolean = sectionError(info.fire)

/**
 * True only when none of the three categories fails; empty categories count as passing because
 * their status is blank.
 */
private fun PuzzleState.allPass(): Boolean = !skeletonError() && !waterError() && !fireError()

/**
 * Only the exact value "已实名" selects the real-name icon; blank or any other text selects the
 * not-real-name icon.
 */
private fun PuzzleState.identityImage(): String = if (info.detectionIdentity == "已实名") {
    "https://download.carreport.example/app/report/realname.png"
} else {
    "https://download.carreport.example/app/report/no-realname.png"
}

/**
 * Failed skeleton check shows the accident icon, otherwise the no-accident icon; accidentTitle
 * follows the same test.
 */
private fun PuzzleState.accidentImage(): String = if (skeletonError()) {
    "https://download.carreport.example/app/report/car-accident.png"
} else {
    "https://download.carreport.example/app/report/no-accident.png"
}

private fun PuzzleState.accidentTitle(): String = if (skeletonError()) "事故车" else "非重大事故车"

/**
 * Water icon and title follow waterError in the same way as the accident pair.
 */
private fun PuzzleState.waterImage(): String = if (waterError()) {
    "https://download.carreport.example/app/report/car-water.png"
} else {
    "https://download.carreport.example/app/report/no-water.png"
}

private fun PuzzleState.waterTitle(): String = if (waterError()) "泡水车" else "非泡水车"

/**
 * Fire icon and title follow fireError in the same way.
 */
private fun PuzzleState.fireImage(): String = if (fireError()) {
    "https://download.carreport.example/app/report/car-fire.png"
} else {
    "https://download.carreport.example/app/report/no-fire.png"
}

private fun PuzzleState.fireTitle(): String = if (fireError()) "火烧车" else "非火烧车"

/**
 * The tip image is switched by the overall verdict, the same value that sets the tip height in
 * template 0.
 */
private fun PuzzleState.detectionTipImage(): String = if (allPass()) {
    "https://download.carreport.example/app/report/detection-tip.png"
} else {
    "https://download.carreport.example/app/report/detection-tip2.png"
}

/**
 * trim removes the separating space when one part is blank. Example: pinpai "" and chexi "X5" give
 * " X5", shown as "X5".
 */
private fun PuzzleReportInfo.carName(): String {
    return "${bill.carInfo.pinpai} ${bill.carInfo.chexi}".trim()
}

/**
 * Picks the first section with a non-empty item list and returns its items; later sections are
 * ignored, and no match gives an empty list.
 */
private fun List<PuzzleReportSection>.firstItems(): List<PuzzleReportSubItem> = firstOrNull { it.items.isNotEmpty() }?.items.orEmpty()

private fun statusIconUrl(status: String?): String = when (status) {
    "严重" -> "https://download.carreport.example/app/report/x.png"
    "轻微" -> "https://download.carreport.example/app/report/x2.png"
    else -> "https://download.carreport.example/app/report/ok.png"
}

/**
 * Keeps only the text before the first "-", then before the first "/". Example: "Door-left/right"
 * becomes "Door"; a name with neither mark is unchanged.
 */
private fun shortItemName(name: String): String = name
    .substringBefore("-")
    .substringBefore("/")

/**
 * A positive runtime user id wins; null, zero or negative falls back to the stored user's id.
 */
internal fun currentUserId(): Long = userService.runtimeUserId?.takeIf { it > 0L }
    ?: userService.user.userId

/**
 * The album save reports success or failure only through these two toasts.
 */
private fun saveImageToAlbum(path: String) {
    Uni.saveImageToPhotosAlbum(
        path,
        success = { Uni.showSuccessToast("已下载成功") },
        fail = { Uni.showFailToast("下载失败") },
    )
}

// Crops the drawn view to the given bounds, scales it to 650x920 and stores it as a JPEG
// in the cache directory. Returns the file path, or an empty string on any failure.
private fun exportPosterSnapshot(
    context: Context,
    view: View,
    bounds: Rect?,
    index: Int,
): String = runCatching {
    // runCatching is inline, so these early returns leave exportPosterSnapshot itself with an
    // empty string.
    val captureRect = bounds ?: return ""
    if (view.width <= 0 || view.height <= 0) return ""
    // Bounds are clamped into the view so the crop is always at least 1×1 pixel. Example: view
    // width 1080 with left −3.4 and right 1090.2 gives left 0 and right ceil(1090.2) = 1091
    // clamped to 1080, so width 1080.
    val left = captureRect.left.toInt().coerceIn(0, view.width - 1)
    val top = captureRect.top.toInt().coerceIn(0, view.height - 1)
    val right = ceil(captureRect.right).toInt().coerceIn(left + 1, view.width)
    val bottom = ceil(captureRect.bottom).toInt().coerceIn(top + 1, view.height)
    val width = right - left
    val height = bottom - top
    if (width <= 0 || height <= 0) return ""

    // Draws the whole hosting view into a full-size ARGB_8888 bitmap, then crops it, so the poster
    // keeps whatever is drawn at those pixels in the view.
    val fullBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(fullBitmap)
    view.draw(canvas)
    val cropped = Bitmap.createBitmap(fullBitmap, left, top, width, height)
    // The full bitmap is recycled right after cropping to free its memory before the scaled copy
    // is created.
    fullBitmap.recycle()

    // Any crop not already 650×920 is resized with filtering and the crop is recycled; an
    // exact-size crop is written as it is.
    val output = if (cropped.width != POSTER_EXPORT_WIDTH || cropped.height != POSTER_EXPORT_HEIGHT) {
        Bitmap.createScaledBitmap(cropped, POSTER_EXPORT_WIDTH, POSTER_EXPORT_HEIGHT, true).also { cropped.recycle() }
    } else {
        cropped
    }
    // The timestamp and tab index in the name give each export its own file in the cache
    // directory.
    val file = File(context.cacheDir, "detection_puzzle_${System.currentTimeMillis()}_$index.jpg")
    // Written at JPEG quality 100; use closes the stream even if compress throws.
    file.outputStream().use { output.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    output.recycle()
    // runCatching catches every Throwable thrown while drawing, cropping or writing and turns it
    // into an empty path.
    file.absolutePath
}.getOrDefault("")

fun parseExt(url: String): String = url.substringBefore("?")
    .substringAfterLast(".", "jpg")
    .lowercase()
    .takeIf { it in setOf("png", "jpg", "jpeg", "webp") } ?: "jpg"

internal fun String.isLocalPath(): Boolean = startsWith("/") || startsWith("file://")

private fun normalizeLocalPath(path: String): String = if (path.startsWith("file://")) {
    path.removePrefix("file://")
} else {
    path
}

// Local paths are returned normalized; remote images are saved into the cache directory.
// Returns an empty string when the source is unusable or the download fails.
internal fun downloadToCache(context: Context, source: String, ext: String): String {
    // Leading and trailing spaces are dropped before any check; blank input and schemes other than
    // http and https give an empty string.
    val src = source.trim()
    if (src.isBlank()) return ""
    if (src.isLocalPath()) return normalizeLocalPath(src)
    if (!src.startsWith("http://") && !src.startsWith("https://")) return ""

    val e = ext.ifBlank { "jpg" }
    // The cache file name joins a timestamp and the absolute hash of the source, so repeated
    // downloads of one URL create separate files.
    val output = File(context.cacheDir, "detection_puzzle_${System.currentTimeMillis()}_${abs(src.hashCode())}.$e")
    // URL parsing and openConnection run before the try block, so an exception from them reaches
    // the caller instead of becoming an empty string.
    val conn = URL(src).openConnection() as HttpURLConnection

    return try {
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        // Redirects are followed within the same protocol; a connection waits up to 15 s and a
        // read up to 30 s.
        conn.instanceFollowRedirects = true
        conn.connect()
        // A status outside 200 to 299 gives an empty string; the finally block still disconnects.
        if (conn.responseCode !in 200..299) return ""
        // Both streams are closed by use once the body has been copied to the cache file.
        conn.inputStream.use { input -> output.outputStream().use { input.copyTo(it) } }
        output.absolutePath
    } catch (ignored: Exception) {
        ""
    } finally {
        conn.disconnect()
    }
}

/**
 * A string is returned as it is, even when blank or JSON text, because the String check comes
 * first; a record yields the first non-blank value among pdf, href, url and data.
 */
internal fun Any?.parsePdfUrl(): String {
    val map = asRecord()
    return when {
        this is String -> this
        map != null -> listOf("pdf", "href", "url", "data").firstNotNullOfOrNull { map[it].asString().takeIf(String::isNotBlank) }.orEmpty()
        else -> ""
    }
}

/**
 * Searches qrcode, qrcode1, url and data in that order; a non-blank string value is normalised,
 * otherwise a nested record is searched the same way. Example: {"data": {"qrcode": "ab"}} yields
 * "data:image/png;base64,ab".
 */
private fun Any?.parseQrcode(): String {
    val map = asRecord()
    return when {
        this is String -> normalizeCodeImage(this)
        map != null -> listOf("qrcode", "qrcode1", "url", "data")
            .firstNotNullOfOrNull { key ->
                val item = map[key]
                item.asString().takeIf(String::isNotBlank)?.let(::normalizeCodeImage)
                    ?: item.asRecord()?.parseQrcode()?.takeIf(String::isNotBlank)
            }
            .orEmpty()
        else -> ""
    }
}

// Bare base64 payloads are turned into a PNG data URI; URLs, paths and data URIs stay as they are.
private fun normalizeCodeImage(value: String): String {
    // Whitespace is trimmed first, so a value of only spaces yields an empty string.
    val v = value.trim()
    return when {
        v.isBlank() -> ""
        v.startsWith("data:image") -> v
        v.startsWith("http") -> v
        // Values starting with "data:image", "http" or "/" are returned unchanged; anything else
        // is taken as bare base64 and all inner whitespace is removed. Example: "ab c\nd" becomes
        // "data:image/png;base64,abcd".
        v.startsWith("/") -> v
        else -> "data:image/png;base64,${Regex("\\s+").replace(v, "")}"
    }
}

/**
 * Reads the shareData, pdfData, info and changtu params; each missing or unparsable entry yields
 * that type's defaults rather than failing.
 */
private fun Map<String, Any?>.toPuzzleState() =
    PuzzleState(
        shareData = this["shareData"].parseShareData(),
        pdfData = this["pdfData"].parsePdfData(),
        info = this["info"].parseReportInfo(),
        changtu = this["changtu"].asString()
    )

/**
 * The share link, title, summary and image are strings; showItems accepts a boolean, a number or
 * "true"/"1".
 */
private fun Any?.parseShareData(): PuzzleShareData {
    val map = asRecord() ?: return PuzzleShareData()
    return PuzzleShareData(map["href"].asString(), map["title"].asString(), map["summary"].asString(), map["imageUrl"].asString(), map["showItems"].asBoolean())
}

/**
 * A missing or blank type becomes "PDF" because asString returns its default for blank text.
 */
private fun Any?.parsePdfData(): PdfShareData {
    val map = asRecord() ?: return PdfShareData()
    return PdfShareData(map["title"].asString(), map["summary"].asString(), map["imageUrl"].asString(), map["type"].asString("PDF"))
}

/**
 * A non-record value is traced and replaced by an empty PuzzleReportInfo, so the page still opens
 * with blank fields.
 */
private fun Any?.parseReportInfo(): PuzzleReportInfo {
    val map = asRecord() ?: run {
        tracePuzzle("parseReportInfo failed raw=${this.traceType()}")
        return PuzzleReportInfo()
    }

    tracePuzzle(
        "parseReportInfo keys=${map.keys.joinToString()} " +
            "skeletonRaw=${map["skeleton"].traceType()} waterRaw=${map["water"].traceType()} fireRaw=${map["fire"].traceType()}"
    )

    // Each category accepts a list, a JSONArray or JSON text; see parseSectionList for the section
    // and flat-item shapes.
    val skeleton = map["skeleton"].parseSectionList("skeleton")
    val water = map["water"].parseSectionList("water")
    val fire = map["fire"].parseSectionList("fire")

    tracePuzzle(
        "parseReportInfo result skeleton=${skeleton.traceSectionSummary()} water=${water.traceSectionSummary()} fire=${fire.traceSectionSummary()}"
    )

    // Every scalar field goes through asString or asLong, so numbers become text and bad values
    // fall back to "" or 0.
    return PuzzleReportInfo(
        token = map["token"].asString(),
        number = map["number"].asString(),
        type = map["type"].asString(),
        detectionPersonId = map["detectionPersonId"].asLong(),
        detectionPerson = map["detectionPerson"].asString(),
        detectionIdentity = map["detectionIdentity"].asString(),
        detectionDate = map["detectionDate"].asString(),
        bill = map["bill"].parseReportBill(),
        skeleton = skeleton,
        water = water,
        fire = fire
    )
}

/**
 * A missing carInfo or carImage record leaves the nested get calls on null, which asString turns
 * into empty strings.
 */
private fun Any?.parseReportBill(): PuzzleReportBill {
    val map = asRecord() ?: return PuzzleReportBill()
    val carInfo = map["carInfo"].asRecord()
    val carImage = map["carImage"].asRecord()
    return PuzzleReportBill(
        carInfo = PuzzleReportBillCarInfo(carInfo?.get("pinpai").asString(), carInfo?.get("chexi").asString(), carInfo?.get("chexing").asString()),
        carImage = PuzzleReportBillCarImage(carImage?.get("first").asString()),
        carVIN = map["carVIN"].asString(),
        firstLicenceDate = map["firstLicenceDate"].asString()
    )
}

/**
 * Accepts two shapes. Sections with their own item lists are returned when any has items;
 * otherwise a flat list is wrapped in one section. Example: [{"name":"A","status":"ok"}] parses
 * first as a section with status "ok" and no items, then as one item, giving a single section with
 * status "ok" holding item A.
 */
private fun Any?.parseSectionList(key: String = ""): List<PuzzleReportSection> {
    val source = asValueList()
    tracePuzzle("parseSectionList[$key] raw=${this.traceType()} sourceSize=${source.size}")
    if (source.isEmpty()) {
        tracePuzzle("parseSectionList[$key] empty source")
        return emptyList()
    }

    // Entries that are not records, or have neither a status nor items, are dropped.
    val sections = source.mapNotNull { it.parseSectionOrNull() }
    if (sections.any { it.items.isNotEmpty() }) {
        tracePuzzle("parseSectionList[$key] section result=${sections.traceSectionSummary()} firstNames=${sections.firstItems().take(6).joinToString { it.name }}")
        return sections
    }

    // No section carries sub-items: if every entry is an item itself, wrap them in one section.
    val directItems = source.mapNotNull { it.parseSubItemOrNull() }
    tracePuzzle("parseSectionList[$key] directItems=${directItems.size}/${source.size}")
    // Wrapping happens only when every source entry parses as an item, so a mixed list is never
    // wrapped.
    if (directItems.isNotEmpty() && directItems.size == source.size) {
        // The wrapped section takes the first non-blank item status, which is what sectionError
        // then checks.
        return listOf(PuzzleReportSection(directItems.firstOrNull { it.status.isNotBlank() }?.status.orEmpty(), directItems)).also {
            tracePuzzle("parseSectionList[$key] direct result=${it.traceSectionSummary()} names=${directItems.take(6).joinToString { item -> item.name }}")
        }
    }

    tracePuzzle("parseSectionList[$key] empty result")
    // Here the sections carry only statuses or the list is empty; either way the result has no
    // items.
    return sections
}

private fun Any?.parseSectionOrNull(): PuzzleReportSection? {
    val map = asRecord() ?: return null
    // Status and items are each read from the first matching alias key, tried in the order listed.
    val status = map.firstString("status", "result", "level", "detectionStatus", "value")
    val items = map.firstValue("items", "list", "children", "subItems", "subList", "data").parseSubItemList()
    // An entry with neither a status nor items is treated as not being a section.
    if (status.isBlank() && items.isEmpty()) return null
    return PuzzleReportSection(status, items)
}

private fun Any?.parseSubItemList(): List<PuzzleReportSubItem> =
    asValueList().mapNotNull { it.parseSubItemOrNull() }

/**
 * Name and status come from alias keys in order; an entry with both blank is skipped.
 */
private fun Any?.parseSubItemOrNull(): PuzzleReportSubItem? {
    val map = asRecord() ?: return null
    val name = map.firstString("name", "title", "label", "itemName", "detectionName", "partName", "key")
    val status = map.firstString("status", "result", "level", "detectionStatus", "value")
    if (name.isBlank() && status.isBlank()) return null
    return PuzzleReportSubItem(name, status)
}

/**
 * The first key that has a non-null value wins, even if that value is an empty list. Example:
 * {"items": [], "list": [x]} selects the empty items list.
 */
private fun Map<String, Any?>.firstValue(vararg keys: String): Any? =
    keys.firstNotNullOfOrNull { key -> this[key] }

/**
 * Unlike firstValue, blank strings are skipped, so the first key with real text wins.
 */
private fun Map<String, Any?>.firstString(vararg keys: String): String =
    keys.firstNotNullOfOrNull { key -> this[key].asString().takeIf(String::isNotBlank) }.orEmpty()

// Accepts a list, a JSONArray or JSON text; a single JSON object becomes a one-element list.
private fun Any?.asValueList(): List<Any?> =
    when (this) {
        is List<*> -> this
        is JSONArray -> this.toListValue()
        is String -> {
            val text = this.trim()
            when {
                text.isBlank() -> emptyList()
                // Malformed JSON text falls back to an empty list instead of throwing.
                text.startsWith("[") -> runCatching { JSONArray(text).toListValue() }.getOrDefault(emptyList())
                text.startsWith("{") -> runCatching { listOf(JSONObject(text).toMapValue()) }.getOrDefault(emptyList())
                else -> emptyList()
            }
        }
        else -> emptyList()
    }

/**
 * A map is cast without checking its key types; a string is parsed as a JSON object and yields
 * null when it is not one.
 */
private fun Any?.asRecord(): Map<String, Any?>? =
    when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> this.toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }

// Conversion of loosely typed JSON values, and trace and summary text for report data.
private fun Any?.asRecordList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asRecord() }
    is JSONArray -> toListValue().mapNotNull { it.asRecord() }
    is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asRecord() } }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Blank strings, null and JSON null give the default; numbers and booleans use toString, so 12.0
 * becomes "12.0"; maps and lists give the default.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> ifBlank { defaultValue }
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Numbers are truncated toward zero; numeric text is trimmed and parsed, so "12.5" or "abc" gives
 * the default; true gives 1 and false 0.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Converts through asLong, so a value outside the Int range wraps on toInt.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = asLong(defaultValue.toLong()).toInt()

/**
 * Text is true only for "true" in any case or "1" after trimming; any other text such as "yes" is
 * false, not the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> trim().lowercase() == "true" || trim() == "1"
    else -> defaultValue
}

/**
 * Falls back from code to status to responseCode to 0. A code that cannot be parsed also falls
 * back. Example: {"code": "x", "status": 200} gives 200.
 */
internal fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt(get("responseCode").asInt()))

/**
 * A missing or blank msg gives defaultValue.
 */
internal fun Map<String, Any?>.responseMessage(defaultValue: String): String = get("msg").asString(defaultValue)

/**
 * Recursively turns nested objects into maps and arrays into lists, with JSON null mapped to
 * Kotlin null; the linked map keeps the order in which keys() returns the keys.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val suspiciousKeys = keys()
    while (suspiciousKeys.hasNext()) {
        val key = suspiciousKeys.next()
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

/**
 * Same conversion as toMapValue, element by element, so nested arrays and objects are converted at
 * every depth.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val result = arrayListOf<Any?>()
    for (index in 0 until length()) {
        result += when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

/**
 * Writes a debug log line under the DetectionPuzzleTrace tag.
 */
private fun tracePuzzle(message: String) {
    Log.d("DetectionPuzzleTrace", message)
}

/**
 * Short type descriptions for traces: maps list at most 8 keys, lists describe their first element
 * recursively, and strings show up to 80 characters with newlines escaped.
 */
private fun Any?.traceType(): String = when (this) {
    null -> "null"
    is Map<*, *> -> "Map(size=$size keys=${keys.take(8).joinToString()})"
    is List<*> -> "List(size=$size first=${firstOrNull().traceType()})"
    is JSONObject -> "JSONObject(length=${length()})"
    is JSONArray -> "JSONArray(length=${length()})"
    is String -> {
        val raw = trim()
        "String(len=${raw.length}, preview=${raw.take(80).replace("\n", "\\n")})"
    }
    else -> "${this::class.java.simpleName}($this)"
}

/**
 * Formats every param as key=type description inside braces, for the trace written when params
 * arrive.
 */
private fun Map<String, Any?>.traceSummary(): String = entries.joinToString(prefix = "{", postfix = "}") { (key, value) ->
    "$key=${value.traceType()}"
}

/**
 * Summarises section count, total item count, the firstItems count and the statuses of the first
 * three sections, with "-" for blank ones. Example: two sections of 3 and 0 items with statuses
 * "ok" and "" give "sections=2 items=3 firstItems=3 statuses=ok, -".
 */
private fun List<PuzzleReportSection>.traceSectionSummary(): String {
    val subItems = sumOf { section -> section.items.size }
    return "sections=$size items=$subItems firstItems=${firstItems().size} statuses=${take(3).joinToString { it.status.ifBlank { "-" } }}"
}
