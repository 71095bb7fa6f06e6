package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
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
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

// Draws a video cover tile with its upload, progress and failure overlays.
@Composable
fun CertVideoSectionItem(
    url: String,
    inProgress: Boolean,
    onClick: (String) -> Unit,
    failed: Boolean,
    progress: Int,
    extra: Int,
    sizeDp: Dp,
) {
    // Clicks are blocked only while uploading, so a failed tile stays tappable and the same
    // onClick serves as retry. A blank url drops the rounding and grey fill so the add image shows
    // bare.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(if (url.isBlank()) 0.dp else 4.dp))
            .background(
                if (url.isBlank()) Color.Transparent else colorResource(R.color.color_F0F0F0)
            )
            .clickable(enabled = !inProgress) { onClick(url) },
        contentAlignment = Alignment.Center,
    ) {
        // A blank url means no video yet, so the tile acts as an add button.
        if (url.isBlank()) {
            Image(
                painter = painterResource(R.drawable.upload_add),
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Placeholder, error and fallback share one drawable, so a missing or failing cover
            // looks the same as one still loading.
            AsyncImage(
                model = certVideoCover(url),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                fallback = painterResource(R.drawable.empty),
            )
            // The play icon shows only on a settled cover, never under either overlay.
            if (!inProgress && !failed) {
                Image(
                    painter = painterResource(R.drawable.audio_play),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                )
            }
        }

        // When inProgress and failed are both true, the progress overlay wins and the failure
        // overlay is not drawn.
        if (inProgress) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                // Progress is clamped for display, so 130 shows "100%" and -5 shows "0%".
                Text(
                    text = "${progress.coerceIn(0, 100)}%",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                )
            }
        } else if (failed) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "上传失败\n点击重试",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = getDisplayService().getFontSize(14f).sp,
                )
            }
        }
    }
}
