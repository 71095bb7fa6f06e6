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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

/**
 * One 4:3 cell in the album grid. It is either the add-image placeholder or an image with upload
 * and selection overlays.
 */
@Composable
private fun OtherImageCard(
    sectionKey: String,
    source: String,
    sourceIndex: Int,
    imageUrl: String,
    thumbUrl: String,
    isPlaceholder: Boolean,
    isDeleteMode: Boolean,
    canModifyCurrentTab: Boolean,
    dragging: Boolean,
    selected: Boolean,
    uploadState: AlbumUploadState,
    onImageTap: (String, Int) -> Unit,
    onChooseImageTap: (String, Int) -> Unit,
    onUploadRetryTap: (String) -> Unit,
    onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit,
    dragHandleModifier: Modifier
) {
    val focusManager = LocalFocusManager.current
    val targetUrl = thumbUrl.ifBlank { imageUrl }
    // Set when the thumbnail fails, so the original image is loaded instead
    var loadOriginalFallback by remember(imageUrl, targetUrl) { mutableStateOf(false) }
    val displayImageUrl = if (loadOriginalFallback) imageUrl else targetUrl
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(if (isPlaceholder) 0.dp else 4.dp))
            .background(if (isPlaceholder) Color.Transparent else colorResource(R.color.color_F0F0F0))
            .then(dragHandleModifier)
            .clickable(
                onClick = {
                    if (dragging) {
                        // Ignores taps while dragging, so finishing a drag does not also open or
                        // select the card.
                        return@clickable
                    }
                    focusManager.clearFocus(true)
                    if (isPlaceholder) {
                        // The placeholder only opens the picker outside delete mode and on a tab
                        // that can be modified.
                        if (isDeleteMode || !canModifyCurrentTab) {
                            return@clickable
                        }
                        onChooseImageTap(sectionKey, sourceIndex)
                    } else if (isDeleteMode) {
                        if (!canModifyCurrentTab) {
                            return@clickable
                        }
                        // In delete mode, images still waiting or uploading cannot be selected
                        // from the card body.
                        if (uploadState.status == "waiting" || uploadState.status == "uploading") {
                            return@clickable
                        }
                        onImageTap(source, sourceIndex)
                    } else {
                        // Outside delete mode, the card opens the image whatever its upload state
                        // or tab permission.
                        onImageTap(source, sourceIndex)
                    }
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        if (isPlaceholder) {
            Image(
                painter = painterResource(R.drawable.upload_add),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } else if (imageUrl.isNotBlank()) {
            // Only shown when imageUrl is not blank. A card with just a thumbnail shows the plain
            // background.
            AsyncImage(
                model = displayImageUrl,
                error = painterResource(R.drawable.empty),
                fallback = painterResource(R.drawable.empty),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onSuccess = {
                    onImageLoadStateChange(source, sourceIndex, true, null)
                },
                onError = {
                    if (targetUrl.isNotBlank() && !loadOriginalFallback && targetUrl != imageUrl) {
                        // Retries once with the original image when the thumbnail fails. The
                        // fallback flag is remembered per imageUrl and targetUrl, so new URLs
                        // start from the thumbnail again. A second failure, or a failure where
                        // there is no separate thumbnail, is reported below.
                        loadOriginalFallback = true
                        return@AsyncImage
                    }
                    onImageLoadStateChange(source, sourceIndex, false, it.result.throwable)
                }
            )
        }
        // The progress mask covers only pending uploads. Failed states use the overlay below.
        if (!isPlaceholder && uploadState.status in setOf("waiting", "uploading")) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = otherMaskOpacity(uploadState))),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = uploadState.percentText,
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(12f).sp
                )
            }
        }
        // The mark has its own clickable, so tapping it selects directly, without the card body's
        // upload-state check.
        if (isDeleteMode && canModifyCurrentTab) {
            Image(
                painter = painterResource(if (selected) R.drawable.select else R.drawable.unselect),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 6.dp, end = 6.dp)
                    .size(20.dp)
                    .clickable(onClick = { onImageTap(source, sourceIndex) })
            )
        }
        // Drawn last, so this error overlay sits above the selection mark. Its clickable takes
        // every tap on the card and retries by sectionKey, not by index.
        if (!isPlaceholder && (uploadState.status == "loaderr" || uploadState.status == "uperr")) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.56f))
                    .clickable { onUploadRetryTap(sectionKey) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (uploadState.status == "loaderr") "加载失败" else "上传失败",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    lineHeight = getDisplayService().getFontSize(13f).sp
                )
                Text(
                    text = "点击重试",
                    modifier = Modifier.padding(top = 4.dp),
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    lineHeight = getDisplayService().getFontSize(13f).sp
                )
            }
        }
    }
}
