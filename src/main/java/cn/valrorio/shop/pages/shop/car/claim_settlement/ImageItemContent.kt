/*
 * Draws one image of a lazy list at full width, loading the URL at the given index through
 * rememberLongImageRequest in high quality. A tap hands that index to onPreview through a
 * PreviewClickAction.
 */
package cn.valrorio.shop.pages.shop.car.claim_settlement

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import cn.valrorio.common.utils.rememberLongImageRequest

import coil.compose.AsyncImage

internal class ImageItemContent(
    private val items: List<String>,
    private val onPreview: (Int) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        // Indexing throws when i is outside items, so callers must pass an index within range.
        val image = items[i]
        AsyncImage(
            model = rememberLongImageRequest(
                url = image,
                highQuality = true,
            ),
            contentDescription = null,
            contentScale = ContentScale.FillWidth,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(onPreview, i) {
                        // Because it is remembered with onPreview and i as keys, the click action
                        // is rebuilt only when either of them changes, and recomposition otherwise
                        // reuses the same instance.
                        val index = i
                        PreviewClickAction(
                            onPreview = onPreview,
                            index = index
                        )
                    }
                )
        )
    }
}
