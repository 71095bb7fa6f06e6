package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.CoroutineScope

// One pager page: picks the poster template for the page and records its on-screen bounds.
@Composable
private fun PuzzlePage(state: MutableState<PuzzleState>,
               firstPosterBounds: MutableState<Rect>,
               secondPosterBounds: MutableState<Rect>,
               pagerScope: PagerScope,
               page: Int){
    with(pagerScope){
        // floorMod keeps the index in 0 until size even for a negative page. With two tabs, page 5
        // gives 1 and page -1 gives 1.
        val index = Math.floorMod(page, puzzleTabs.size)
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).background(viewerBlack),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally){
            // Index 0 gets template 0 and the first bounds. Every other index falls to template 1
            // and the second bounds, so with two tabs that means index 1.
            when (index) {
                0 -> {
                    DetectionPuzzlePosterTemplate0(pageState(state = state),
                        modifier = Modifier.onGloballyPositioned {
                            // onGloballyPositioned runs again after each relayout or scroll, so
                            // the stored root bounds always track the poster's latest position.
                            setFirstBounds(firstPosterBounds, it.boundsInRoot())
                        })
                }
                else -> {
                    DetectionPuzzlePosterTemplate1(pageState(state = state),
                        modifier = Modifier.onGloballyPositioned {
                            setSecondBounds(secondPosterBounds, it.boundsInRoot())
                        })
                }
            }
        }
    }
}

private fun setPuzzlePage(state: MutableState<PuzzleState>, value: Int){
    // The tab index is clamped to 0..1, matching the two puzzleTabs entries. For example, 3
    // becomes 1 and -2 becomes 0.
    setPageState(state, pageState(state).copy(tabIndex = value.coerceIn(0, 1)))
}

/**
 * List order decides which tab is index 0, so it must match the template order used in PuzzlePage.
 */
private val puzzleTabs = listOf(
    PuzzleTabItem(imagePath = "https://assets.example/poster/puzzle/detection-01.png"),
    PuzzleTabItem(imagePath = "https://assets.example/poster/puzzle/detection-02.png"),
)

/**
 * The four share wrappers differ only in the target key they hand to doShare.
 */
private fun shareToSession(scope: CoroutineScope,
                           state: MutableState<PuzzleState>,
                           poster0Bounds: MutableState<Rect>,
                           poster1Bounds: MutableState<Rect>,
                           view: View){
    doShare(scope, state, poster0Bounds, poster1Bounds, view, "WXSceneSession")
}

private fun shareToTimeline(scope: CoroutineScope,
                            state: MutableState<PuzzleState>,
                            poster0Bounds: MutableState<Rect>,
                            poster1Bounds: MutableState<Rect>,
                            view: View){
    doShare(scope, state, poster0Bounds, poster1Bounds, view, "WXSceneTimeline")
}

private fun shareImage(scope: CoroutineScope,
                       state: MutableState<PuzzleState>,
                       poster0Bounds: MutableState<Rect>,
                       poster1Bounds: MutableState<Rect>,
                       view: View){
    doShare(scope, state, poster0Bounds, poster1Bounds, view, "IMG")
}

private fun sharePdf(scope: CoroutineScope,
                     state: MutableState<PuzzleState>,
                     poster0Bounds: MutableState<Rect>,
                     poster1Bounds: MutableState<Rect>,
                     view: View){
    doShare(scope, state, poster0Bounds, poster1Bounds, view, "PDF")
}

@Composable
private fun DetectionPuzzleRightButtons(onShareTap: () -> Unit,
                                        onDownloadTap: () -> Unit){
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(modifier = Modifier.clickable(onClick = onDownloadTap),
            text = "下载",
            color = Color.White,
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold)
        // Only the share label has padding, which gives 14dp between the two labels and 8dp after
        // the last one.
        Text(modifier = Modifier.padding(start = 14.dp, end = 8.dp).clickable(onClick = { onShareTap() }),
            text = "分享",
            color = Color.White,
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold)
    }
}

/**
 * Fully opaque black, with alpha 0xFF.
 */
private val viewerBlack = Color(0xFF000000)
