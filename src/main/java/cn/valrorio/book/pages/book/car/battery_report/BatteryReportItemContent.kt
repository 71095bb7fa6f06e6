/*
 * Shows one report image as a full-width picture that opens a preview when tapped. The lazy list
 * calls invoke with a row index. The row reads its URL from items and loads it through the
 * long-image request.
 */
package cn.valrorio.book.pages.book.car.battery_report

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import cn.valrorio.common.utils.rememberLongImageRequest

import coil.compose.AsyncImage

internal class BatteryReportItemContent(
    private val items: List<String>,
    private val onPreview: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click lambda is remembered with onPreview and index as keys. Recomposition reuses it
        // until either key changes.
        AsyncImage(
            model = rememberLongImageRequest(item, true),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onPreview, index) { { onPreview(index) } }),
            contentScale = ContentScale.FillWidth,
        )
    }
}
