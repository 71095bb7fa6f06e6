package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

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
    // Full-screen translucent black scrim (alpha 0x99, 153/255 ≈ 60%); a tap anywhere outside the
    // panel reaches this clickable and calls onClose.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickable { onClose() },
        contentAlignment = Alignment.Center,
    ) {
        // Panel spans 65% of the overlay width, so on a 400dp-wide screen it is 260dp, centred by
        // the Box alignment.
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
            // Only SHARE shows the WeChat rows; every other mode falls into the else branch and
            // shows the download rows.
            when (mode) {
                PuzzleOverlayMode.SHARE -> {
                    DetectionPuzzleShareRow(R.drawable.wx, "微信好友", onWxFriend)
                    // The divider sits only between the two rows, never above or below them.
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
