package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

/** 与图片同款：空槽显示上传框；播放封面点击整卡触发播放，上传中显示进度。 */
@Composable
private fun OtherVideoCard(
    videoUrl: String,
    token: String,
    uploading: Boolean,
    uploadFailed: Boolean,
    uploadProgress: Int,
    onVideoTap: (String) -> Unit,
) {
    // Whitespace-only URLs also count as an empty slot.
    val empty = videoUrl.isBlank()
    // Taps are ignored only while uploading. An empty slot, a failed upload and a ready video all
    // report the same token, so the callback must tell upload, retry and play apart.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(if (empty) 0.dp else 4.dp))
            .background(if (empty) Color.Transparent else colorResource(id = R.color.color_F0F0F0))
            .clickable(enabled = !uploading) { onVideoTap(token) },
        contentAlignment = Alignment.Center,
    ) {
        if (empty) {
            Image(
                painter = painterResource(id = R.drawable.upload_add),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        } else {
            // The same drawable serves as placeholder, error and fallback, so a missing cover
            // looks like one still loading.
            AsyncImage(
                model = otherVideoCover(videoUrl),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(id = R.drawable.empty),
                error = painterResource(id = R.drawable.empty),
                fallback = painterResource(id = R.drawable.empty),
                contentScale = ContentScale.Crop,
            )
            // The play icon is hidden whenever a progress or failure overlay will cover the card.
            if (!uploading && !uploadFailed) {
                Image(
                    painter = painterResource(id = R.drawable.audio_play),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                )
            }
        }
        // Uploading wins over uploadFailed when both are set. This is drawn after the cover, so
        // the dim layer sits on top of it.
        if (uploading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                // Clamped for display only, e.g. 130 shows "100%" and -5 shows "0%".
                Text(
                    text = "${uploadProgress.coerceIn(0, 100)}%",
                    color = colorResource(id = R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
        } else if (uploadFailed) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "上传失败\n点击重试",
                    color = colorResource(id = R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = displayService.getFontSize(14f).sp
                )
            }
        }
    }
}
