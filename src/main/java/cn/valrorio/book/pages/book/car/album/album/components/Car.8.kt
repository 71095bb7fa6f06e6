package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

// Draws a car video tile: the cover (or an upload placeholder when empty),
// with an upload progress or upload failure overlay on top.
@Composable
internal fun CarVideoSection(
    url: String,
    uploading: Boolean,
    onPreview: (String) -> Unit,
    uploadFailed: Boolean = false,
    progress: Int = 0,
    modifier: Modifier = Modifier,
    containerWidth: Dp = 0.dp
) {
    // Blank url means no video yet, so corners stay square and the background transparent to let
    // the upload drawable fill the 4:3 tile; a cover gets 4dp corners over a grey backing.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(if (url.isBlank()) 0.dp else 4.dp))
            .background(
                if (url.isNotBlank()) colorResource(R.color.color_F0F0F0) else Color.Transparent
            )
            .clickable(enabled = !uploading) {
                // Taps are ignored while uploading; otherwise the url is passed as is, blank for
                // the add tile, and also on failure, where the overlay asks for a retry tap.
                onPreview(url)
            },
        contentAlignment = Alignment.Center
    ) {
        if (url.isNotBlank()) {
            // Loading, error and missing-model states all show the same empty drawable, so a bad
            // cover never leaves a hole.
            AsyncImage(
                model = videoCover(url),
                contentDescription = null,
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                fallback = painterResource(R.drawable.empty),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The play icon appears only on a finished upload, never under an overlay.
            if (!uploading && !uploadFailed) {
                Image(
                    painter = painterResource(R.drawable.audio_play),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp)
                )
            }
        } else {
            Image(
                painter = painterResource(R.drawable.upload_add),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }
        // Uploading wins over uploadFailed when both are set, so only one overlay is drawn.
        if (uploading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center
            ) {
                // Progress is clamped for display, e.g. 120 shows "100%" and -5 shows "0%".
                Text(
                    text = "${progress.coerceIn(0, 100)}%",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
        } else if (uploadFailed) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "上传失败\n点击重试",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = displayService.getFontSize(14f).sp
                )
            }
        }
    }
}
