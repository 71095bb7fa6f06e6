package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

/**
 * Draws one 4:3 cert image cell with optional upload-progress, selection and error overlays. Later
 * children in the Box are drawn on top, so the order of the blocks below sets which overlay covers
 * which.
 */
@Composable
private fun CertImageCard(
    source: String,
    sourceIndex: Int,
    imageUrl: String,
    thumbUrl: String,
    isDeleteMode: Boolean = false,
    canModifyCurrentTab: Boolean = false,
    dragging: Boolean = false,
    selected: Boolean = false,
    uploadState: AlbumUploadState = AlbumUploadState(),
    onImageTap: (String, Int) -> Unit = { _, _ -> },
    onUploadRetryTap: () -> Unit = {},
    onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit = { _, _, _, _ -> },
) {
    // Prefer the thumbnail; fall back to the original image if the thumbnail fails to load
    val displayModel = thumbUrl.ifBlank { imageUrl }
    // Keyed on both URLs so a reused card with new images starts from the thumbnail again instead
    // of staying on the original.
    var fallbackToOriginal by remember(imageUrl, displayModel) { mutableStateOf(false) }
    val finalModel = if (fallbackToOriginal) imageUrl else displayModel
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .clickable {
                // Suppresses the tap that ends a drag, so reordering does not open the image.
                if (!dragging) {
                    onImageTap(source, sourceIndex)
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // With a blank imageUrl nothing is loaded, even if a thumbnail exists, and no load
        // callback fires.
        if (imageUrl.isNotBlank()) {
            AsyncImage(
                model = finalModel,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                onSuccess = { onImageLoadStateChange(source, sourceIndex, true, null) },
                onError = { state ->
                    if (displayModel != imageUrl && !fallbackToOriginal) {
                        // The first thumbnail failure only switches the model to the original; the
                        // failure is reported only if the original also fails or there was no
                        // separate thumbnail.
                        fallbackToOriginal = true
                        return@AsyncImage
                    }
                    onImageLoadStateChange(source, sourceIndex, false, state.result.throwable)
                },
                contentScale = ContentScale.Crop,
            )
        }
        if (uploadState.status in setOf("waiting", "uploading")) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = certMaskOpacity(uploadState))),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = uploadState.percentText,
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12f).sp,
                )
            }
        }
        // The selection mark needs both delete mode and an editable tab.
        if (isDeleteMode && canModifyCurrentTab) {
            Image(
                painter = painterResource(if (selected) R.drawable.select else R.drawable.unselect),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 6.dp, end = 6.dp)
                    .size(20.dp),
            )
        }
        // Drawn last so it covers the selection mark; its own clickable takes taps here, sending
        // them to retry instead of onImageTap.
        if (uploadState.status == "loaderr" || uploadState.status == "uperr") {
            val text = if (uploadState.status == "loaderr") "加载失败" else "上传失败"
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.56f))
                    .clickable(onClick = onUploadRetryTap),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = text,
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(11f).sp,
                    lineHeight = displayService.getFontSize(13f).sp,
                )
                Text(
                    text = "点击重试",
                    modifier = Modifier.padding(top = 4.dp),
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(11f).sp,
                    lineHeight = displayService.getFontSize(13f).sp,
                )
            }
        }
    }
}
