package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import coil.compose.AsyncImage

// Horizontal strip of sale photos: thumbnails open a preview when tapped,
// carry a delete badge while editing, and an upload tile is shown while
// there are fewer than five images.
@Composable
private fun SaleImageStrip(
    images: List<String>,
    canEdit: Boolean,
    onChoose: () -> Unit,
    onDelete: (index: Int) -> Unit,
    onPreview: (index: Int) -> Unit
) {
    // The 65dp height minus 7dp vertical padding on each side leaves 51dp, enough for the 50dp
    // tiles. Scrolling is applied after the padding, so the insets stay fixed while the tiles
    // scroll.
    Row(
        Modifier
            .fillMaxWidth()
            .height(65.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 7.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index given to both callbacks is the position in images, so callers must act on that
        // same position for later taps to stay aligned.
        images.forEachIndexed { index, url ->
            Box(Modifier.padding(end = 8.dp).size(50.dp), contentAlignment = Alignment.TopStart) {
                AsyncImage(
                    model = url.thumbUrl(),
                    contentDescription = null,
                    modifier = Modifier
                        .matchParentSize()
                        .clip(RoundedCornerShape(4.dp))
                        .clickable { onPreview(index) },
                    contentScale = ContentScale.Fit,
                )
                if (canEdit) {
                    // The badge is declared after the thumbnail, so it draws on top and takes taps
                    // in that corner before the preview does.
                    Image(
                        painter = painterResource(R.drawable.delete_red),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(17.dp)
                            .clickable { onDelete(index) },
                    )
                }
            }
        }
        // Five images is the cap; at five the upload tile disappears.
        if (images.size < 5) {
            Image(
                painter = painterResource(R.drawable.upload_img),
                contentDescription = null,
                modifier = Modifier
                    .size(50.dp)
                    .clickable { onChoose() },
            )
        }
    }
    // The divider is emitted beside the Row, so it lands below the strip only in a vertically
    // stacking parent.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}
