package cn.valrorio.book.pages.book.car.detection.compare.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

@Composable
private fun StatusOption(
    target: String,
    status: String,
    modifier: Modifier = Modifier,
    label: String = target
) {
    // Matching uses target, not label, so the shown text can differ from the status value it
    // selects.
    val selected = status == target
    Row(
        modifier = modifier
            .width(112.5.dp)
            .height(45.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A single line keeps the label inside the fixed 45dp row height.
        Text(
            text = label,
            color = if (selected) colorResource(R.color.color_000000) else colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(10.dp))
        Image(
            painter = painterResource(statusIcon(target, selected)),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }
}

@Composable
private fun EntryImageGrid(
    entry: DetailsCompareEntry,
    onPreviewImgClick: (String) -> Unit,
    onVideoClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(
                start = 15.dp,
                top = 5.dp,
                end = 15.dp,
                bottom = 10.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A non-blank video takes the slot after the images, marked by "__video__".
        val mediaItems = entry.imgList + if (entry.videoUrl.isBlank()) emptyList() else listOf("__video__")
        // Rows hold up to three items and only the last may be shorter. For example, four images
        // plus a video give five items, split into rows of 3 and 2. With no images and a blank
        // video, nothing is drawn.
        val rows = mediaItems.chunked(3)
        rows.forEach { row ->
            Row(
                modifier = Modifier.padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                row.forEachIndexed { index, item ->
                    if (item == "__video__") {
                        // The marker item carries no URL, so the video slot always plays
                        // entry.videoUrl.
                        VideoPreview(entry.videoUrl, onVideoClick)
                    } else {
                        AsyncImage(
                            model = item,
                            contentDescription = null,
                            modifier = Modifier
                                .width(107.5.dp)
                                .height(80.5.dp)
                                .clickable { onPreviewImgClick(item) },
                            contentScale = ContentScale.Crop
                        )
                    }
                    // Spacers go only between items, so a full row is 3 × 107.5 + 2 × 10 = 342.5dp
                    // wide.
                    if (index != row.lastIndex) {
                        Spacer(modifier = Modifier.width(10.dp))
                    }
                }
            }
        }
    }
}
