package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

import kotlin.Pair
import kotlin.Unit

private fun OtherPhotoSectionHeight(
    realItemCount: Int,
    columnCount: Int = 5,
    gap: Dp = 5.dp,
    paddingHorizontal: Dp = 5.dp * 2,
    hasButton: Boolean = true
): Float {
    val screenWidth = displayService.getScreenWidth(lockLandscape = true).dp
    // Example: a 400dp screen gives (400 - 10 - 5 * 4) / 5 = 74dp per photo.
    val photoWidth = (screenWidth - paddingHorizontal - gap * (columnCount - 1)) / columnCount
    // Rounded-up row count for the items plus the optional add button
    val rows = (realItemCount + (if (hasButton) 1 else 0) + columnCount - 1) / columnCount
    // The height is the row count times one cell width, so 6 images plus the button make 2 rows,
    // or 148 at 74dp.
    return rows * photoWidth.value
}


@Composable
private fun OtherPhotoSection(
    displayImages: List<String>,
    isAuthorized: Boolean,
    isLockedByScreenshot: Boolean,
    onPickImages: () -> Unit,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
) {
    SectionCard(
        title = AlbumTabType.Other.label,
        height = OtherPhotoSectionHeight(displayImages.size),
    ){
        // Unauthorized users see the lock panel in place of the grid, but the card height is still
        // sized from the image count.
        if (!isAuthorized) {
            OtherLockedPanel("解锁所有照片及内容")
        } else {
            FourColumnGrid(
                itemCount = displayImages.size + if (isLockedByScreenshot) 0 else 1
            ) { index, cellWidth ->
                AlbumGridImageCell(
                    index = index,
                    cellWidth = cellWidth,
                    rawImages = displayImages,
                    isLockedByScreenshot = isLockedByScreenshot,
                    onPickImages = onPickImages,
                    onPreview = onPreview,
                    onDelete = {
                        onDelete(index)
                    }
                )
            }
        }
    }
}

@Composable
private fun OtherLockedPanel(text: String) {
    Column(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.7f),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            modifier = Modifier.size(50.dp),
            painter = painterResource(R.drawable.lock),
            contentDescription = null
        )
        Text(
            modifier = Modifier.padding(top = 10.dp),
            text = text,
            color = colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun OtherSingleVideoSection(
    title: String,
    tip: String,
    desc: String,
    videoUrl: String,
    uploading: Boolean,
    uploadFailed: Boolean,
    uploadProgress: Int,
    onVideoTap: (String) -> Unit
) {
    OtherVideoSectionFrame(
        title = title,
        tip = tip,
        desc = desc,
        topPadding = 10.dp,
    ) {
        FourColumnGrid(itemCount = 1) { _, _ ->
            OtherVideoCard(
                videoUrl = videoUrl,
                tag = if (videoUrl.isBlank()) "__transfer_add__" else "__transfer__${0}",
                uploading = uploading,
                uploadFailed = uploadFailed,
                uploadProgress = uploadProgress,
                onVideoTap = onVideoTap
            )
        }
    }
}


@Composable
private fun OtherMultiVideoSection(
    title: String,
    tip: String,
    desc: String,
    videos: List<AlbumVideoItem>,
    uploading: Boolean,
    uploadFailed: Boolean,
    uploadProgress: Int,
    onVideoTap: (String) -> Unit
) {
    OtherVideoSectionFrame(
        title = title,
        tip = tip,
        desc = desc,
    ) {
        val displayList = mutableListOf<Pair<String, String>>()
        // The add tile appears only while there are fewer than 3 videos, and it comes first, so
        // each video's grid index is one past its list index.
        if (videos.size < 3) {
            displayList += "__other_add__" to ""
        }
        videos.forEachIndexed { i, video ->
            displayList += "__other__$i" to video.url
        }

        FourColumnGrid(itemCount = displayList.size) { index, _ ->
            val (tag, url) = displayList[index]
            OtherVideoCard(
                videoUrl = url,
                tag = tag,
                uploading = uploading && url.isNotBlank() && !url.otherIsRemoteUrl(),
                uploadFailed = uploadFailed && url.isNotBlank() && !url.otherIsRemoteUrl(),
                uploadProgress = uploadProgress,
                onVideoTap = onVideoTap,
            )
        }
    }
}
