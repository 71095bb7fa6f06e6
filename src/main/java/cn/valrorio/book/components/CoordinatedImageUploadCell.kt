/*
 * Two composables draw an upload preview tile: the source image is cropped to fill the tile, a
 * black scrim at 60% opacity covers it, and centered white text shows either the progress
 * percentage or a two-line failure prompt. The scrim is clickable only while the upload has
 * failed, and that click is what triggers the caller's retry callback. The image tile passes its
 * upload id to the callback, while the video tile passes nothing. Font size and line height go
 * through the display service, with smaller values for the failure message.
 */
package cn.valrorio.book.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.CoordinatedVideoUpload
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

/** 图片协调上传预览格 */
@Composable
fun CoordinatedImageUploadCell(upload: CoordinatedImageUpload, modifier: Modifier = Modifier, onRetry: (String) -> Unit) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Crop scales the source to cover the whole tile and trims the overflow instead of
        // letterboxing it.
        AsyncImage(upload.source, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Clicks are enabled only when failed, so taps during progress do nothing. Passing
        // uploadId lets one callback serve many cells.
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(enabled = upload.failed) { onRetry(upload.uploadId) }, contentAlignment = Alignment.Center) {
            Text(
                text = if (upload.failed) "上传失败\n点击重试" else "${upload.progress}%",
                color = Color.White,
                fontSize = getDisplayService().getFontSize(if (upload.failed) 10.5f else 14f).sp,
                textAlign = TextAlign.Center,
                lineHeight = getDisplayService().getFontSize(if (upload.failed) 12.5f else 16f).sp

            )
        }
    }
}

/** 视频协调上传预览格 */
@Composable
fun CoordinatedVideoUploadCell(upload: CoordinatedVideoUpload, modifier: Modifier = Modifier, onRetry: () -> Unit) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AsyncImage(upload.source, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(enabled = upload.failed, onClick = onRetry), contentAlignment = Alignment.Center) {
            // This matches the image cell's single Text but splits it into two branches.
            if(upload.failed){
                Text(text =  "上传失败\n点击重试",
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(10.5f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = getDisplayService().getFontSize(12.5f).sp
                 )
            }else{
                // Progress is printed as given with a percent sign, so 42 renders as "42%".
                Text(text =  "${upload.progress}%", color = Color.White, fontSize = getDisplayService().getFontSize(14f).sp, textAlign = TextAlign.Center, lineHeight =   getDisplayService().getFontSize(16f).sp)
            }
        }
    }
}
