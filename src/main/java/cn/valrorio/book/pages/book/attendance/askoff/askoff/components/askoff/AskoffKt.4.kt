package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.book.R

/*
 * Lays out the row of attached image thumbnails, each with a delete control,
 * and an add-image tile while fewer than five images are attached.
 */
@Composable
private fun AskoffImagesSection(
    images: List<String>,
    onChoose: () -> Unit,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit
) {

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(65.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 5.dp), verticalAlignment = Alignment.Top
    ) {
        // The inner row takes 92% of the width and scrolls sideways, so extra tiles scroll instead
        // of being clipped.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(65.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // idx is the position in the current list, so after a delete the later images shift
            // down and get new indices on the next composition.
            images.forEachIndexed { idx, url ->
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .clickable { onPreview(idx) },
                    contentAlignment = Alignment.TopEnd
                ) {
                    ImageThumb(
                        url = url.thumbUrl(),
                        width = 50.dp,
                        height = 50.dp,
                        contentScale = ContentScale.Fit
                    )
                    // The Box aligns content TopEnd, which puts this 15dp delete icon over the
                    // thumbnail's corner. Its own clickable takes the tap, so tapping it deletes
                    // instead of previewing.
                    Image(
                        painter = painterResource(R.drawable.delete_red),
                        contentDescription = null,
                        modifier = Modifier
                            .size(15.dp)
                            .clickable { onDelete(idx) }
                    )
                }
            }
            // The add tile shows only while fewer than five images are attached, so at five it
            // disappears and onChoose can no longer be reached from this row.
            if (images.size < 5) {
                Image(
                    painter = painterResource(R.drawable.upload_img),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(50.dp)
                        .clickable { onChoose() }
                )
            }
        }
    }
}
