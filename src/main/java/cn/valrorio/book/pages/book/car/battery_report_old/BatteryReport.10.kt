package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.components.CoordinatedImageUploadCell
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.components.ImageThumb

// Item content of the battery report image editor: the image thumbnails, the
// pending upload cells and the add-image button, shown while fewer than 30 images.
@Composable
private fun LazyItemScope.BatteryReportImageEditorItem(
    images: List<String>,
    uploads: List<CoordinatedImageUpload>,
    onUploadClick: () -> Unit,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onDeleteUpload: (CoordinatedImageUpload) -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth()
    ) {
        // Takes 92% of the width; the Column centres it.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(bottom = 24.dp, top = 22.5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // The index handed to onPreview and onDelete is the position in images only. Uploads
            // come after all images, so they never shift these indices.
            images.forEachIndexed { index, url ->
                Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.TopEnd) {
                    ImageThumb(
                        url.toThumbUrl(),
                        Modifier
                            .clickable {
                                onPreview(index)
                            },
                        64.dp,
                        64.dp
                    )
                    // Drawn after the thumbnail so it sits on top in the TopEnd corner and takes
                    // taps there before the thumbnail's preview click.
                    Image(
                        painter = painterResource(R.drawable.delete_red),
                        contentDescription = null,
                        modifier = Modifier
                            .size(17.5.dp)
                            .clickable {
                                onDelete(index)
                            }
                    )
                }
            }
            // Uploads are removed by object rather than index.
            uploads.forEach { upload ->
                CoordinatedImageUploadCell(
                    upload,
                    Modifier.size(64.dp),
                    onDeleteUpload
                )
            }
            // Saved images and pending uploads both count toward the 30 limit, so the add button
            // hides at 30 combined; with 28 images and 2 uploads in flight it is already gone.
            if (images.size + uploads.size < 30) {
                Image(
                    painter = painterResource(R.drawable.upload_img),
                    contentDescription = null,
                    modifier = Modifier
                        .size(64.dp)
                        .clickable {
                            onUploadClick()
                        }
                )
            }
        }
    }
}
