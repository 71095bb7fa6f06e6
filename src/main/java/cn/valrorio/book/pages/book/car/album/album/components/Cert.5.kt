package cn.valrorio.book.pages.book.car.album.album.components

import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Video section of the certificate page: title row with optional tip, a notice line
// and a single video slot showing upload progress or failure.
@Composable
private fun CertVideoSection(
    title: String,
    tip: String,
    videoUrl: String,
    uploading: Boolean,
    uploadFailed: Boolean,
    uploadProgress: Int,
    onVideoTap: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(id = R.drawable.title_arr),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )
            Text(
                text = title,
                modifier = Modifier.padding(start = 6.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
            // The tip is trimmed before both the check and the display, so a blank or
            // whitespace-only tip hides the bracketed text.
            if (tip.trim().isNotEmpty()) {
                Text(
                    text = "(${tip.trim()})",
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                )
            }
        }
        Text(
            text = "* 仅支持上传1个120s以内的视频",
            modifier =  Modifier.fillMaxWidth(),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
            lineHeight = getDisplayService().getFontSize(14f).sp,
        )
        // The grid always holds exactly one slot. The index and item arguments are ignored.
        FourColumnGrid(itemCount = 1, modifier = Modifier.padding(top = 10.dp), itemContent = { _, _ ->
            val url = videoUrl
            val isUploading = uploading
            val isFailed = uploadFailed
            val progress = uploadProgress
            Box(
                modifier = Modifier
                    .aspectRatio(0.92f)
                    .clip(RoundedCornerShape(2))
                    .background(Color(0xFFDDE9F4))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        // An empty url is passed through unchanged, so the caller receives an
                        // empty string when the slot holds no video.
                        onVideoTap(url)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The upload icon shows only when there is no video, no upload in progress and no
                // failure. In every other state the layers below stack in this Box, and later ones
                // draw on top.
                if (url.isEmpty() && !isUploading && !isFailed) {
                    Image(
                        painter = painterResource(id = R.drawable.uploadvideoicon),
                        contentDescription = "上传视频",
                        modifier = Modifier.size(40.dp),
                    )
                } else {
                    // A failed upload with no url shows only the failure prompt over the tinted
                    // background.
                    if (url.isNotEmpty()) {
                        PhotoPreview(
                            url = url,
                            modifier = Modifier.fillMaxSize(),
                            scaleType = ImageView.ScaleType.FIT_XY,
                        )
                        // This icon has no click handler of its own. A tap on it reaches the Box
                        // handler, which calls onVideoTap with the current url.
                        Image(
                            painter = painterResource(id = R.drawable.ic_home_scan_delete),
                            contentDescription = "删除",
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(5.dp)
                                .size(18.dp),
                        )
                    }
                    // Drawn after the preview, so the dimmed layer covers it. The progress value
                    // is printed as given, with no clamping to 0–100.
                    if (isUploading) {
                        Box(
                            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "${progress}%",
                                color = colorResource(id = R.color.white),
                                fontSize = getDisplayService().getFontSize(20f).sp,
                            )
                        }
                    }
                    // When both flags are set, only the progress overlay shows. The failure prompt
                    // appears only once uploading is false.
                    if (isFailed && !isUploading) {
                        Box(
                            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "请重连上传",
                                color = colorResource(id = R.color.color_1EB5FC),
                                fontSize = getDisplayService().getFontSize(15f).sp,
                            )
                        }
                    }
                }
            }
        })
    }
}
