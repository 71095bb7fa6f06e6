package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

private val POSTER_CARD_WIDTH = (728f / 840f * POSTER_BASE_SCREEN_WIDTH).dp
private val POSTER_CARD_HEIGHT = (POSTER_BASE_SCREEN_WIDTH * 1.2266667f).dp
@Composable
private fun DetectionPuzzlePosterFrame(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 12.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // 海报按固定卡片尺寸排版，再整体缩放到容器宽度
        val drawWidth = maxWidth * (728f / 840f)
        // Same 1.2266667 ratio as POSTER_CARD_HEIGHT, so the scaled card fills this height
        // exactly.
        val drawHeight = maxWidth * 1.2266667f
        // Both widths use the same 728/840 ratio, so scale is maxWidth / POSTER_BASE_SCREEN_WIDTH;
        // a container twice the base width gives 2. The floor keeps scale positive when maxWidth
        // is zero.
        val scale = (drawWidth / POSTER_CARD_WIDTH).coerceAtLeast(0.01f)
        Box(
            modifier = modifier
                .width(drawWidth)
                .height(drawHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .width(POSTER_CARD_WIDTH)
                    .height(POSTER_CARD_HEIGHT)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        // Scaling from the top-left keeps the card pinned inside the outer box.
                        // graphicsLayer does not change layout size, so the outer box reserves the
                        // scaled space.
                        transformOrigin = TransformOrigin(0f, 0f)
                    },
                contentAlignment = Alignment.TopStart,
            ) { content() }
        }
    }
}
@Composable
private fun DetectionPuzzlePosterTemplate0(state: PuzzleState, modifier: Modifier = Modifier) {
    val info = state.info
    val pass = state.allPass()
    val textStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
    DetectionPuzzlePosterFrame(modifier = modifier) {
        detectionPuzzlePosterTemplate0Lambda86(
            textStyle, info, state, pass)
    }
}
