package cn.valrorio.book.pages.book.car.detection.compare.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

private fun onFirstImagePreview(
    item: CompareDetailItem,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
    url: String,
) {
    val entry = item.entryAt(0)
    // The navigator is read through State at click time, so the latest lambda is used. The index
    // comes from imageIndex(url) within this entry's imgList, and the preview is opened with
    // showDelete and delAuth both false.
    navigator.value.invoke(
        "pages/common/image_preview/image_preview",
        mapOf(
            "urls" to entry.imgList,
            "index" to entry.imageIndex(url),
            "showDelete" to false,
            "delAuth" to false,
        ),
    )
}

private fun onFirstVideoClick(
    item: CompareDetailItem,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
) {
    val videoUrl = item.entryAt(0).videoUrl
    // A blank video URL opens nothing, so the click is silently ignored.
    if (videoUrl.isNotBlank()) {
        navigator.value.invoke(
            "pages/common/video/video",
            mapOf("url" to videoUrl),
        )
    }
}

private fun onSecondImagePreview(
    item: CompareDetailItem,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
    url: String,
) {
    // Same as the first-entry preview, but for the entry at index 1.
    val entry = item.entryAt(1)
    navigator.value.invoke(
        "pages/common/image_preview/image_preview",
        mapOf(
            "urls" to entry.imgList,
            "index" to entry.imageIndex(url),
            "showDelete" to false,
            "delAuth" to false,
        ),
    )
}

private fun onSecondVideoClick(
    item: CompareDetailItem,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
) {
    val videoUrl = item.entryAt(1).videoUrl
    if (videoUrl.isNotBlank()) {
        navigator.value.invoke(
            "pages/common/video/video",
            mapOf("url" to videoUrl),
        )
    }
}

@Composable
private fun CompareDetailEntryBlock(
    label: String,
    itemType: String,
    entry: DetailsCompareEntry,
    onPreviewImgClick: (String) -> Unit,
    onVideoClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header is framed by a thin divider above and below it.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC),
        )
        EntryHeader(label = label, entry = entry)
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC),
        )
        // Only the two literal item types get their dedicated rows; any other value falls through
        // to NormalEntryContent, the only branch that receives the image and video callbacks.
        when (itemType) {
            "车辆信息" -> VehicleInfoRow(entry = entry)
            "事故判定" -> DecideResultRow(entry = entry)
            else -> NormalEntryContent(
                itemType = itemType,
                entry = entry,
                onPreviewImgClick = onPreviewImgClick,
                onVideoClick = onVideoClick,
            )
        }
    }
}
