/*
 * Draws one preview row of a lazy list: invoking the instance with an index loads that URL through
 * rememberLongImageRequest into a full-width image scaled to the width, and a tap passes the index
 * to onPreview.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import cn.valrorio.common.utils.rememberLongImageRequest

import coil.compose.AsyncImage

internal class InsurancePolicyPreviewItem(
    private val items: List<String>,
    private val onPreview: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws.
        val url = items[index]
        AsyncImage(
            model = rememberLongImageRequest(url, true),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPreview(index) },
            contentScale = ContentScale.FillWidth,
        )
    }
}
