package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.components.CoordinatedImageUploadCell
import cn.valrorio.book.services.CoordinatedImageUpload

// Image tab of the thirdparty screen: lays out the chosen images and pending uploads
// in rows of five, followed by an upload tile, and wires each tile to its callbacks.
@Composable
private fun ThirdpartyImageTab(
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    onChooseImages: () -> Unit,
    onRetryImage: (String) -> Unit,
    onImageClick: (String) -> Unit,
    onDeleteImage: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Order matters: chosen images come first, then pending uploads, with the upload tile always
    // last.
    val items = buildList {
        // The index is the position in imgList, not in items, because onDeleteImage uses it to
        // remove from imgList.
        imgList.forEachIndexed { index, image -> add(ThirdpartyImageTile.ImageItem(image, index)) }
        pendingImages.forEach { add(ThirdpartyImageTile.Pending(it)) }
        // The upload tile appears only while chosen and pending images together number under 20,
        // so in-flight uploads count toward the cap. For example, 17 chosen plus 3 pending hides
        // the tile.
        if (imgList.size + pendingImages.size < 20) add(ThirdpartyImageTile.Upload)
    }
    Column(modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(modifier = Modifier.fillMaxWidth(0.96f).padding(top = 30.dp), horizontalAlignment = Alignment.Start) {
            // Rows hold five tiles each, so 12 tiles give rows of 5, 5 and 2. A short last row
            // stays left-aligned.
            items.chunked(5).forEach { rowItems ->
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 5.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    rowItems.forEach { tile ->
                        when (tile) {
                            is ThirdpartyImageTile.ImageItem -> ThirdpartyImageCell(
                                tile.image,
                                { onImageClick(tile.image) },
                                { onDeleteImage(tile.index) }
                            )
                            is ThirdpartyImageTile.Pending -> CoordinatedImageUploadCell(
                                upload = tile.upload,
                                modifier = Modifier.size(67.dp),
                                onRetry = { onRetryImage(tile.upload.uploadId) }
                            )
                            // Upload is matched by equality rather than by type.
                            ThirdpartyImageTile.Upload -> Image(
                                painter = painterResource(id = R.drawable.upload_img),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(67.dp)
                                    .clickable { onChooseImages() }
                            )
                        }
                    }
                }
            }
        }
    }
}
