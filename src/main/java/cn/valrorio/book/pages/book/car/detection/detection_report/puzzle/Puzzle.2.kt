package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The initial page is derived from this so the pager starts far from page 0, leaving room to swipe
 * backwards as well as forwards.
 */
private const val PAGER_LOOP_COUNT = 5000

private val viewerBlack = Color(0xFF000000)
private const val IMAGE_BASE_URL = "https://download.carapp.example"

private val puzzleTabs =
    listOf(
        PuzzleTabItem(
            fileSource = "$IMAGE_BASE_URL/poster/puzzle/detection-01.png",
        ),
        PuzzleTabItem(
            fileSource = "$IMAGE_BASE_URL/poster/puzzle/detection-02.png",
        ),
    )

// Start inside the looping page range, aligned to the first tab.
private val PAGER_INITIAL_PAGE =
    PAGER_LOOP_COUNT - Math.floorMod(PAGER_LOOP_COUNT, puzzleTabs.size)

@Composable
fun BookCarDetectionDetectionReportPuzzlePuzzlePage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>?) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val state =
        rememberPagerState(
            initialPage = PAGER_INITIAL_PAGE,
            pageCount = { pageCount() },
        )
    // Read during composition because the overlay handlers run later, outside it.
    val uniView = LocalView.current
    val pageState = remember { mutableStateOf(PuzzleState()) }
    val overlayState = remember { mutableStateOf<Any?>(null) }
    val scaleState = remember { mutableStateOf<Any?>(null) }

    LaunchedEffect(params) {
        tracePuzzle("page.params keys=${params.keys.joinToString()} summary=${params.traceSummary()}")
        val next = params.toPuzzleState()
        // Unparseable params show a toast and leave the page instead of rendering empty data.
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
        // Resetting puzzleIndex to 0 on every params change makes the effect above bring the pager
        // back to the first tab.
        pageState.value = next.copy(pdfData = next.normalizedPdfData(), puzzleIndex = 0)
        reportPuzzleEvent(scope, "查看", "检测报告首图")

        // Without a share link no QR code is requested, and the page keeps working without one.
        if (next.shareData.href.isBlank()) {
            return@LaunchedEffect
        }

        // A failed QR request is only traced, so the page stays usable.
        runCatching {
            val response = withContext(Dispatchers.IO) { DetectionService.puzzleImgCode(next) }
            if (response.responseCode() == 200) {
                val data = response["data"]
                val qrCodeUrl = data.parseQrcode()
                tracePuzzle("qrcode.response codeImageBlank=${qrCodeUrl.isBlank()} raw=${data.traceType()}")
                if (qrCodeUrl.isNotBlank()) {
                    // Any stored poster path is dropped whenever a new QR URL is set.
                    pageState.value =
                        pageState.value
                            .copy(qrCodeUrl = qrCodeUrl, puzzleIndex = 0)
                            .clearPosterPath()
                }
            }
        }.onFailure {
            tracePuzzle("qrcode.request failed ${it.message.orEmpty()}")
        }
    }

    // Moves the pager by the gap between the requested tab and the current page's tab, so it stays
    // near its current spot in the looping range. For example, from page 5001 (tab 1), selecting
    // tab 0 scrolls to 5000.
    LaunchedEffect(pageState.value.puzzleIndex) {
        // floorMod keeps the tab index non-negative for any page number.
        val index = Math.floorMod(state.currentPage, puzzleTabs.size)
        if (index != pageState.value.puzzleIndex) {
            state.animateScrollToPage(state.currentPage + (pageState.value.puzzleIndex - index))
        }
    }

    // Feeds swipes back into the state. The inequality checks here and in the effect above keep
    // the two effects from re-triggering each other endlessly.
    LaunchedEffect(state.currentPage) {
        val index = Math.floorMod(state.currentPage, puzzleTabs.size)
        if (pageState.value.puzzleIndex != index) {
            pageState.value =
                pageState.value.copy(puzzleIndex = index)
        }
    }

    Box(modifier = modifier.fillMaxSize().background(viewerBlack)) {
            Column(modifier = Modifier.fillMaxSize().background(viewerBlack)) {
                NavBar(
                    title = "",
                    color = viewerBlack,
                    titleColor = Color.White,
                    barColor = Color.White,
                    onBack = onBack,
                    rightContent = { CarDetectionDetectionPuzzleNavBarContent(pageState) },
                )
            HorizontalPager(
                state = state,
                modifier = Modifier.weight(1f).fillMaxWidth().background(viewerBlack),
            ) { page ->
                CarDetectionDetectionPuzzlePagerPageContent(pageState, overlayState, scaleState, page)
            }
            DetectionPuzzleTabBar(
                activeIndex = pageState.value.puzzleIndex,
                onSelect = { index ->
                    tracePuzzle("detectionPuzzleTab.click index=$index")
                    if (index != pageState.value.puzzleIndex) {
                        pageState.value =
                            pageState.value.copy(puzzleIndex = index)
                    }
                },
            )
        }

        // Declared after the Column, so the panel draws above the pager.
        pageState.value.overlayMode?.let { overlayMode ->
            DetectionPuzzleOverlayPanel(
                overlayMode = overlayMode,
                onClose = { closePanels(pageState) },
                onOpenPdf = { overlayFirst(scope, pageState, overlayState, scaleState, uniView) },
                onSavePoster = { overlaySecond(scope, pageState, overlayState, scaleState, uniView) },
                onPresentFriend = { overlayThird(scope, pageState, overlayState, scaleState, uniView) },
                onContactExpert = { overlayFourth(scope, pageState, overlayState, scaleState, uniView) },
            )
        }
    }
}
