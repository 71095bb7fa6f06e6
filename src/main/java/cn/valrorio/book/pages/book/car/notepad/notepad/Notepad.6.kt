package cn.valrorio.book.pages.book.car.notepad.notepad

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.components.CoordinatedImageUploadCell
import cn.valrorio.book.services.CoordinatedImageUpload
import coil.compose.AsyncImage

@Composable
private fun NotepadImagesRow(
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    onPreviewTap: (Int) -> Unit,
    onDeleteTap: (Int) -> Unit,
    onUploadTap: () -> Unit,
    onRetryTap: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Scrolling keeps every cell reachable on narrow screens. For example, four images plus the
    // upload button take 4 × 55 + 50 = 270dp.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index i is the position within imgList only, so preview and delete always address an
        // uploaded url. Pending uploads never shift it.
        imgList.forEachIndexed { i,  url ->
            Box(modifier = Modifier
                .padding(end = 5.dp)
                .size(50.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Crop fills the whole 50dp square whatever the image's aspect ratio.
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier
                        .matchParentSize()
                        .clip(RoundedCornerShape(2.dp))
                        .clickable(onClick = { onPreviewTap(i) }),
                    contentScale = ContentScale.Crop,
                )
                // Drawn after the image so it sits on top; taps on this 15dp corner go to delete,
                // not preview.
                Image(painter = painterResource(R.drawable.delete_red),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(15.dp)
                        .clickable(onClick = { onDeleteTap(i) }))
            }
        }
        // Pending uploads always come after the uploaded images and have no index. They are
        // addressed by uploadId instead.
        pendingImages.forEachIndexed { _, upload ->
            CoordinatedImageUploadCell(
                upload = upload,
                modifier = Modifier
                    .padding(end = 5.dp)
                    .size(50.dp),
                // Retries are keyed by the upload's own id, not the value passed by the cell
                onRetry = { onRetryTap(upload.uploadId) },
            )
        }
        // The upload button is only offered while fewer than 5 images are shown in total
        if (imgList.size + pendingImages.size < 5) {
            Image(painter = painterResource(R.drawable.upload_img),
                contentDescription = null,
                modifier = Modifier
                    .size(50.dp)
                    .clickable(onClick = onUploadTap))
        }
    }
}
