/*
 * Builds the detection-report poster page, which shows two poster images as tabs and lets the user
 * download or share the current poster. The page keeps one PuzzleState; the right-hand buttons
 * only set its overlayMode to SHARE or DOWNLOAD, and doShare carries out a chosen action. doShare
 * sets isSharing, waits one frame, resolves the poster path, then saves it to the album, shares it
 * to WeChat or shares it as a PDF, and always clears isSharing at the end. setPuzzlePage writes a
 * clamped tab index back into the same state.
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
 * Two poster tabs, each holding only an image address; setPuzzlePage's clamp to 0..1 matches these
 * two entries.
 */
private val puzzleTabs: List<PuzzleTabItem> = listOf(
    PuzzleTabItem(imageUrl = "https://assets.autobook.example/poster/puzzle/detection-01.png"),
    PuzzleTabItem(imageUrl = "https://assets.autobook.example/poster/puzzle/detection-02.png"),
)

// Start in the middle of the virtual pager, aligned so that it shows the first tab.
private val PAGER_INITIAL_PAGE = 5000 - Math.floorMod(5000, puzzleTabs.size)

/**
 * The same two posters, with addresses built from IMAGE_BASE_URL instead of written out in full.
 */
private val puzzleTabs =
    listOf(
        PuzzleTabItem(
            fileSource = "$IMAGE_BASE_URL/poster/puzzle/detection-01.png",
        ),
        PuzzleTabItem(
            fileSource = "$IMAGE_BASE_URL/poster/puzzle/detection-02.png",
        ),
    )

@Composable
@Page(path = "/book/car/detection/detection_report/puzzle/puzzlePage", group = Page.Group.BOOK, name = "检测报告")
fun BookCarDetectionDetectionReportPuzzlePuzzlePage(rData: RData, urlVars: UrlVars) {
    // All page UI state lives in one immutable PuzzleState that is replaced with copy(), so every
    // change goes through this var.
    var state by remember { mutableStateOf(PuzzleState()) }
    val scope = rememberCoroutineScope()
    // Screen bounds of the two posters, null until a bound is recorded.
    var posterBounds0 by remember { mutableStateOf<Rect?>(null) }
    var posterBounds1 by remember { mutableStateOf<Rect?>(null) }
    val context = UniPage.ComposeContext.context
    // Uses the current activity's decor view, then the context as an Activity, then the context as
    // a ComposeView; if none of these fits, the result is null.
    val rootView = (Uni.currentActivity ?: context as? Activity)
        ?.window
        ?.peekDecorView()
        ?: (context as? ComposeView)
    // Handles the actions "IMG", "WXSceneSession", "WXSceneTimeline" and "PDF"; any other value
    // still shows loading and resolves the poster, then does nothing.
    fun doShare(action: String) {
        // A tap that arrives while a share is already running returns here without doing anything.
        if (state.isSharing) return
        closePanels()
        scope.launch {
            // isSharing is set before the frame wait so the sharing state is on screen before the
            // poster is captured.
            state = state.copy(isSharing = true)
            try {
                // Lets the sharing state be drawn before the poster is captured.
                withFrameNanos { }
                // PDF shows its own loading text; every other action shows the shorter wait
                // message.
                Uni.showLoading(if (action == "PDF") "正在生成..." else "请稍候...")
                // This is a var because the IMG branch may replace it with a local file path.
                var path = resolvePosterPath()
                // A blank path means no poster could be produced, so the action stops with a
                // toast.
                if (path.isBlank()) {
                    Uni.hideLoading()
                    Uni.showFailToast("生成失败，请重试")
                    return@launch
                }
                when (action) {
                    "IMG" -> {
                        // A path that is already local is saved as it is.
                        if (!isLocalPath(path)) {
                            val applicationContext = Uni.currentActivity?.applicationContext
                            // With no application context the path becomes blank, which leads to
                            // the "下载失败" toast below.
                            path = if (applicationContext == null) {
                                ""
                            } else {
                                // Non-local posters need a local file path before they can be saved.
                                withContext(Dispatchers.IO) {
                                    when {
                                        path.startsWith("file://") || path.startsWith("xfile://") -> path
                                        path.startsWith("/") -> "file://$path"
                                        else -> ""
                                    }
                                }
                            }
                        }
                        if (path.isBlank()) {
                            Uni.showFailToast("下载失败")
                            return@launch
                        }
                        // The download is reported only after the save call returns.
                        saveImageToAlbum(path)
                        report("下载", "检测报告首图")
                    }

                    "WXSceneSession", "WXSceneTimeline" -> {
                        // Both WeChat actions use one call; only inTimeline differs, so it selects
                        // the timeline or a chat.
                        val isTimeline = action == "WXSceneTimeline"
                        // A false return counts as failure and is not reported.
                        if (weChatService.shareImage(path, MessageConfig(title = "拼图", inTimeline = isTimeline))) {
                            report("微信分享", "检测报告首图")
                        } else {
                            Uni.showFailToast("分享失败")
                        }
                    }

                    "PDF" -> sharePdf(path)
                }
            } catch (_: Exception) {
                // Any exception in the steps above ends with this single generic toast.
                Uni.showFailToast("操作失败，请稍后再试")
            } finally {
                // Runs on success, early return and failure alike, so loading is hidden and the
                // buttons become usable again.
                Uni.hideLoading()
                state = state.copy(isSharing = false)
            }
        }
    }

    // The buttons only open an overlay; a share or download starts later through doShare.
    @Composable
    fun DetectionRightButtonsContent() {
        DetectionPuzzleRightButtons(
            onShareTap = remember {
                {
                    state = state.copy(overlayMode = PuzzleOverlayMode.SHARE)
                }
            },
            onDownloadTap = remember {
                {
                    state = state.copy(overlayMode = PuzzleOverlayMode.DOWNLOAD)
                }
            }
        )
    }

}

private fun setPuzzlePage(state: MutableState<PuzzleState>, value: Int){
    // Clamps the index into the two tabs: 5 becomes 1 and -1 becomes 0. The other fields of the
    // current state are kept.
    state.value = pageState(state).copy(tabIndex = value.coerceIn(0, 1))
}

private val puzzleTabs = listOf(
    PuzzleTabItem(imagePath = "https://assets.example/poster/puzzle/detection-01.png"),
    PuzzleTabItem(imagePath = "https://assets.example/poster/puzzle/detection-02.png"),
)


/**
 * The card width is a fixed fraction of POSTER_BASE_SCREEN_WIDTH. For example, a base of 375 gives
 * 325 dp of width and, by the next line, 460 dp of height.
 */
private val POSTER_CARD_WIDTH = (728f / 840f * POSTER_BASE_SCREEN_WIDTH).dp
private val POSTER_CARD_HEIGHT = (POSTER_BASE_SCREEN_WIDTH * 1.2266667f).dp
private val POSTER_CARD_WIDTH = (POSTER_BASE_SCREEN_WIDTH * 0.8666667f).dp
private val POSTER_CARD_HEIGHT = (POSTER_BASE_SCREEN_WIDTH * 1.2266667f).dp
/**
 * Colors are given as ARGB hex literals with full alpha.
 */
private val posterBlue = Color(0xFF00458B)
private val posterText = Color(0xFF333333)

/**
 * Public copy of the two poster tabs, keyed by url.
 */
val puzzleTabs: List<PuzzleTabItem> = listOf(
    PuzzleTabItem(
        url = "https://assets.example/poster/puzzle/detection-01.png"
    ),
    PuzzleTabItem(
        url = "https://assets.example/poster/puzzle/detection-02.png"
    )
)

private val POSTER_CARD_WIDTH = (0.8666667f * POSTER_BASE_SCREEN_WIDTH).dp
private val POSTER_CARD_HEIGHT = (POSTER_BASE_SCREEN_WIDTH * 1.2266667f).dp
private val posterBlue = Color(0xff00458b)
private val posterText = Color(0xff333333)
/**
 * Another two-entry tab list with the same two poster file names under a different host.
 */
private val puzzleTabs = listOf(
    PuzzleTabItem(url = "https://download.carposter.example/poster/puzzle/detection-01.png"),
    PuzzleTabItem(url = "https://download.carposter.example/poster/puzzle/detection-02.png")
)

private val posterBlue = Color(0xFF00458B)

private val posterBlue = Color(0xFF00458B)
private val posterText = Color(0xFF333333)
