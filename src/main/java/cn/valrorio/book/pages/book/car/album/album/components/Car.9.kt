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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import coil.compose.AsyncImagePainter

@Composable
private fun CarImageCard(
    source: String,
    sourceIndex: Int,
    imageUrl: String,
    thumbUrl: String,
    visualIndex: Int = -1,
    showFirstTag: Boolean = false,
    dragging: Boolean = false,
    isDeleteMode: Boolean = false,
    canModifyCurrentTab: Boolean = false,
    selected: Boolean = false,
    uploadState: AlbumUploadState = AlbumUploadState(),
    onImageTap: (String, Int) -> Unit = { _, _ -> },
    onUploadRetryTap: () -> Unit = {},
    onImageLoadStateChange: (String, Int, Boolean, Throwable) -> Unit = { _, _, _, _ -> },
) {
    // A blank thumbUrl falls back to imageUrl, so a missing thumbnail still shows the full image.
    val displayUrl = thumbUrl.ifBlank { imageUrl }
    // Keyed on both URLs so a different image starts again from false instead of keeping the
    // previous image's state.
    val showTagState = remember(imageUrl, displayUrl) {
        mutableStateOf(false)
    }
    // This same state object is passed to onImageError below. While isTagVisible reports it, the
    // full-size imageUrl is loaded instead of displayUrl.
    val requestedUrl = if (isTagVisible(showTagState)) imageUrl else displayUrl
    // Every value the lambda captures is a key, so clickable never keeps a stale lambda.
    val onCardTap = remember(dragging, isDeleteMode, canModifyCurrentTab, source, uploadState, onImageTap, sourceIndex) {
        {
            onCardTapAction(
                dragging = dragging,
                isDeleteMode = isDeleteMode,
                canModifyCurrentTab = canModifyCurrentTab,
                source = source,
                uploadState = uploadState,
                onImageTap = onImageTap,
                sourceIndex = sourceIndex,
            )
        }
    }

    // Box children paint in order, so later overlays (upload mask, checkbox, failure panel) sit on
    // top of the image.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .clickable(onClick = onCardTap),
        contentAlignment = Alignment.TopStart,
    ) {
        // When imageUrl is blank, nothing is loaded even if thumbUrl is set, and only the grey
        // background shows.
        if (imageUrl.isNotBlank()) {
            // Coil shows the error painter when a load fails and the fallback painter when the
            // model is null. Both use the same drawable.
            val emptyImageError = painterResource(R.drawable.empty)
            val emptyImageFallback = painterResource(R.drawable.empty)
            val imageOnSuccess = remember(onImageLoadStateChange, source, sourceIndex) {
                { result: AsyncImagePainter.State.Success ->
                    onImageSuccess(
                        onImageLoadStateChange = onImageLoadStateChange,
                        source = source,
                        sourceIndex = sourceIndex,
                        result = result,
                    )
                }
            }
            // showTagState is a key so the callback always writes to the state object this card is
            // reading.
            val imageOnError = remember(onImageLoadStateChange, showTagState, displayUrl, imageUrl, source, sourceIndex) {
                { result: AsyncImagePainter.State.Error ->
                    onImageError(
                        displayUrl = displayUrl,
                        imageUrl = imageUrl,
                        source = source,
                        sourceIndex = sourceIndex,
                        onImageLoadStateChange = onImageLoadStateChange,
                        showTagState = showTagState,
                        result = result,
                    )
                }
            }
            AsyncImage(
                model = requestedUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                error = emptyImageError,
                fallback = emptyImageFallback,
                onSuccess = imageOnSuccess,
                onError = imageOnError,
                contentScale = ContentScale.Crop,
            )
        }
        // visualIndex defaults to -1, so the tag appears only when a caller passes 0. It is hidden
        // while dragging.
        if (showFirstTag && visualIndex == 0 && !dragging) {
            Image(
                painter = painterResource(R.drawable.first_img),
                contentDescription = null,
                modifier = Modifier
                    .width(44.dp)
                    .height(30.dp),
                contentScale = ContentScale.FillBounds,
            )
        }
        if (setOf("waiting", "uploading").contains(uploadState.status)) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = maskOpacity(uploadState))),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = uploadState.percentText,
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12f).sp,
                )
            }
        }
        if (isDeleteMode && canModifyCurrentTab) {
            Image(
                painter = painterResource(
                    if (selected) R.drawable.select else R.drawable.unselect
                ),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 6.dp, end = 6.dp)
                    .size(20.dp),
            )
        }
        // This panel is drawn last and has its own clickable, so taps on it go to onUploadRetryTap
        // and do not reach onCardTap.
        if (uploadState.status == "loaderr" || uploadState.status == "uperr") {
            // Only "loaderr" gets the load-failed title. "uperr" gets the upload-failed title.
            val failTitle = if (uploadState.status == "loaderr") "加载失败" else "上传失败"
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.56f))
                    .clickable(onClick = onUploadRetryTap),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = failTitle,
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
