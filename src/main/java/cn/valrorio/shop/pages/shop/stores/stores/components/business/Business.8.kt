package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Content of the shop image card: a section header followed by one large
// thumbnail and a column of two smaller ones.
@Composable
private fun ColumnScope.ShopImagesCardContent(
    onManageImage: () -> Unit,
    images: List<String>,
    onPreviewImage: (Int) -> Unit
) {
    SectionHeader("商家展示", onManageImage, 15.dp, 10.dp)
    // Only the first three entries of images are shown; any further entries are ignored.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // A missing entry becomes an empty string rather than null, so ImageThumb disables the
        // click; the index passed to onPreviewImage is the same index read from images.
        ImageThumb(
            model = images.getOrNull(0).orEmpty(),
            modifier = Modifier
                .weight(1f)
                .height(150.dp),
            onClick = { onPreviewImage(0) }
        )

        // The large thumbnail's weight takes whatever width remains after this fixed 110dp column
        // and its 5dp start padding.
        Column(
            modifier = Modifier
                .padding(start = 5.dp)
                .width(110.dp)
                .height(150.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            ImageThumb(
                model = images.getOrNull(1).orEmpty(),
                modifier = Modifier
                    .width(110.dp)
                    .height(72.5.dp),
                onClick = { onPreviewImage(1) }
            )
            // Two 72.5dp thumbnails fill 145dp of the 150dp column; SpaceBetween puts the
            // remaining 5dp between them, matching the 5dp gap beside the large image.
            ImageThumb(
                model = images.getOrNull(2).orEmpty(),
                modifier = Modifier
                    .width(110.dp)
                    .height(72.5.dp),
                onClick = { onPreviewImage(2) }
            )
        }
    }
}

// Clickable only when there is an image to show.
@Composable
private fun ImageThumb(
    model: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    AsyncImage(
        model = model,
        contentDescription = null,
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .clickable(enabled = model.isNotBlank(), onClick = { onClick() }),
        contentScale = ContentScale.Crop
    )
}
