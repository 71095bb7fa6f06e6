/*
 * Draws one image from a string list as a full-width lazy-list row that keeps the image's aspect
 * ratio, and reports the row's index to onPreview when tapped.
 */
package cn.valrorio.shop.pages.shop.car.mileagerecord

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.utils.rememberLongImageRequest
import coil.compose.AsyncImage

class IndexedItemContent(
    private val items: List<String>,
    private val onPreview: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so callers must keep index within the list's bounds.
        val image = items[index]
        AsyncImage(
            model = rememberLongImageRequest(image, true),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPreview(index) },
            contentScale = ContentScale.FillWidth
        )
    }
}
