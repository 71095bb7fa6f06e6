/*
 * Draws the battery report image at one list position, loaded by its URL through
 * rememberLongImageRequest and scaled to fill the width, with no content description.
 */
package cn.valrorio.shop.pages.shop.car.battery_report

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import cn.valrorio.common.utils.rememberLongImageRequest

import coil.compose.AsyncImage

internal class BatteryReportImageItem(
    private val items: List<String>,
    private val onPreview: (Int) -> Unit,
) {
    @Composable
    fun item(scope: LazyItemScope, index: Int) {
        AsyncImage(
            model = rememberLongImageRequest(items[index]),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // A tap passes the position rather than the URL, so the preview callback must
                    // look the image up in the same list given here.
                    onPreview(index)
                },
            contentScale = ContentScale.FillWidth
        )
    }

}
