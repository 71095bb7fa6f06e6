/*
 * Draws one thumbnail of an evaluation card inside a lazy list. The URL at index is loaded
 * asynchronously, cropped to an 86dp square with 6dp rounded corners. A tap reports the images
 * list together with this index to onPreview.
 */
package cn.valrorio.discover.pages.discover.citywide.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

@Composable
internal fun LazyItemScope.CitywideEvaluationCardItem(
    index: Int,
    items: List<String>,
    onPreview: (images: List<String>, curIndex: Int) -> Unit,
    images: List<String>
) {
    // The shown URL comes from items, while the preview receives images, so index must be valid in
    // items.
    val image = items[index]
    // Tapping a thumbnail opens the preview at that image's position.
    val onClick = remember(onPreview, images, index) {
        { onPreview(images, index) }
    }
    AsyncImage(
        model = image,
        contentDescription = null,
        modifier = Modifier
            .size(86.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        contentScale = ContentScale.Crop
    )
}
