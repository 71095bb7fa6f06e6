package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val POSTER_BASE_SCREEN_WIDTH = 375.dp
/**
 * The ratios are `const`, so they are inlined here even though they are declared below. As plain
 * `val`s they would still read 0 at this point, because top-level properties initialize in file
 * order. 375 × 0.8666667 ≈ 325.dp wide and 375 × 1.2266667 ≈ 460.dp high.
 */
private val POSTER_CARD_WIDTH = POSTER_BASE_SCREEN_WIDTH * POSTER_WIDTH_RATIO
private val POSTER_CARD_HEIGHT = POSTER_BASE_SCREEN_WIDTH * POSTER_HEIGHT_RATIO
private const val POSTER_WIDTH_RATIO = 0.8666667f
private const val POSTER_HEIGHT_RATIO = 1.2266667f
/**
 * 650 × 920 is exactly twice the 325 × 460 card size.
 */
private const val POSTER_EXPORT_WIDTH = 650
private const val POSTER_EXPORT_HEIGHT = 920

private val posterBlue = Color(0xFF00458B)
private val posterText = Color(0xFF333333)
private val posterBlack = Color(0xFF000000)
private val viewerBlack = Color(0xFF000000)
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
 * The pager starts near the middle, at 5000, which leaves about 5000 pages of swiping in each
 * direction.
 */
private const val PAGER_VIRTUAL_COUNT = 10000

/**
 * This must stay non-empty and declared above PAGER_INITIAL_PAGE. floorMod by zero throws, and the
 * later value reads this list during initialization. With 2 tabs, 5000 - 0 = 5000, and 5000 mod 2
 * = 0 selects the first tab.
 */
private val puzzleTabs: List<PuzzleTabItem> = listOf(
    PuzzleTabItem(imageUrl = "https://assets.autobook.example/poster/puzzle/detection-01.png"),
    PuzzleTabItem(imageUrl = "https://assets.autobook.example/poster/puzzle/detection-02.png"),
)

// Start in the middle of the virtual pager, aligned so that it shows the first tab.
private val PAGER_INITIAL_PAGE = 5000 - Math.floorMod(5000, puzzleTabs.size)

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

/**
 * All three entry points pass their arguments unchanged to the same page.
 */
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
