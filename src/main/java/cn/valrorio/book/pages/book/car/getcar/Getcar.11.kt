package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage
import androidx.compose.ui.layout.ContentScale

// One scrollable row with the owner's uploaded images, the pending uploads
// and, while fewer than five images are present, the add button.
@Composable
private fun OwnerImageList(
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    canModify: Boolean,
    onPreview: (String) -> Unit,
    onDelete: (Int) -> Unit,
    onChoose: () -> Unit,
    onRetry: (CoordinatedImageUpload) -> Unit
) {
    // Remembered so the scroll position survives recomposition, such as progress updates.
    val scrollState = rememberScrollState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp)
            .horizontalScroll(scrollState)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(
                start = 12.5.dp,
                top = 4.dp,
                end = 12.5.dp
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The index passed to onDelete counts within imgList only. Pending uploads have no delete
        // icon and do not shift these indices.
        imgList.forEachIndexed { index, imgUrl ->
            Box(
                modifier = Modifier
                    .padding(horizontal = 6.dp)
                    .size(55.dp),
                contentAlignment = Alignment.TopEnd
            ) {
                AsyncImage(
                    model = imgUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .size(55.dp)
                        .background(colorResource(R.color.color_F0F0F0))
                        .clickable { onPreview(imgUrl) },
                    contentScale = ContentScale.Fit
                )
                // Preview stays available when canModify is false; only the delete icon is hidden.
                if (canModify) {
                    Image(
                        painter = painterResource(R.drawable.delete_red),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(
                                top = 2.dp,
                                end = 5.dp
                            )
                            .size(15.dp)
                            .clickable { onDelete(index) }
                    )
                }
            }
        }
        pendingImages.forEach { upload ->
            Box(
                modifier = Modifier
                    .padding(horizontal = 6.dp)
                    .size(55.dp),
                contentAlignment = Alignment.TopStart
            ) {
                AsyncImage(
                    model = upload.source,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.color_F0F0F0)),
                    contentScale = ContentScale.Crop
                )
                // The dark overlay covers the whole thumbnail. It only reacts to taps after a
                // failure, so tapping during an upload does nothing.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.6f))
                        .clickable(enabled = upload.failed) { onRetry(upload) },
                    contentAlignment = Alignment.Center
                ) {
                    // Shows the percentage while uploading and a two-line retry hint on failure.
                    // The hint uses a smaller size and line height so both lines fit in the 55dp
                    // tile.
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
        // Pending uploads count toward the limit of five, so the add button hides as soon as
        // chosen files would fill the row. For example, 3 uploaded plus 2 pending gives 5 and
        // hides it, while 4 plus 0 still shows it.
        if (imgList.size + pendingImages.size < 5) {
            Image(
                painter = painterResource(R.drawable.upload_img),
                contentDescription = null,
                modifier = Modifier
                    .padding(horizontal = 6.dp)
                    .size(55.dp)
                    .clickable { onChoose() }
            )
        }
    }
}
