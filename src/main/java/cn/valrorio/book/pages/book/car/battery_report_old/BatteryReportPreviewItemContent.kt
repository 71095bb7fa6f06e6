/*
 * Draws one preview image in a lazy list, stretched to the full row width, and reports a tap on it
 * with that item's index.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import cn.valrorio.common.utils.rememberLongImageRequest

import coil.compose.AsyncImage

/**
 * The receiver of the function type becomes the scope parameter, which the body never uses.
 */
private class BatteryReportPreviewItemContent(
    private val items: List<String>,
    private val onPreviewInlined: (Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val url = items[index]
        // A null contentDescription lets accessibility services skip the image as decorative.
        AsyncImage(
            model = rememberLongImageRequest(url, true),
            contentDescription = null,
            contentScale = ContentScale.FillWidth,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPreviewInlined(index) },
        )
    }
}
