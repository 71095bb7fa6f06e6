/*
 * Draws one row of a lazy image list: it looks up the URL at the given index, loads it with Coil's
 * AsyncImage at full width, and reports taps through onPreview with that index.
 */
package cn.valrorio.shop.pages.shop.car.maintenance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.utils.rememberLongImageRequest
import coil.compose.AsyncImage

internal class MaintenanceImagesItem(
    private val items: List<String>,
    private val onPreview: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or the list lookup throws.
        val item = items[index]
        // FillWidth scales the image to the row width and keeps its aspect ratio.
        AsyncImage(
            model = rememberLongImageRequest(item, true),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPreview(index) },
            contentScale = ContentScale.FillWidth
        )
    }
}
