package cn.valrorio.book.pages.book.car.detection.compare.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Row of three decision items; an item is selected when the entry's result at its index is true.
@Composable
private fun DecideResultRow(entry: DetailsCompareEntry) {
    // Three 95dp items plus 7.5dp padding on each side need 300dp. Any wider row spreads the spare
    // space evenly.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(
                    start = 7.5.dp,
                    end = 7.5.dp,
                    bottom = 10.dp,
                ),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Always three items. A result list shorter than three, empty, or holding a non-true value
        // leaves those items unselected, and entries past index 2 are ignored.
        repeat(3) { index ->
            DecideResultItem(
                index = index,
                selected = entry.result.getOrNull(index) == true,
                modifier =
                    Modifier
                        .width(95.dp)
                        .height(90.dp)
                        .padding(top = 15.dp),
            )
        }
    }
}

@Composable
private fun DecideResultItem(
    index: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(decideIcon(index, selected)),
            contentDescription = null,
            modifier = Modifier.size(45.dp),
        )
        Spacer(Modifier.height(12.5.dp))
        // Fixed 95dp width with one line, so longer labels are cut with an ellipsis rather than
        // wrapping.
        Text(
            text = decideText(index, selected),
            color = decideTextColor(selected),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Emits title, status row, remarks and images with no wrapping layout, so the caller's container
 * stacks them in this order.
 */
@Composable
private fun NormalEntryContent(
    itemType: String,
    entry: DetailsCompareEntry,
    onPreviewImgClick: (String) -> Unit,
    onVideoClick: () -> Unit,
) {
    NormalEntryTitle(itemType = itemType, entry = entry)
    StatusSelectRow(itemType = itemType, status = entry.status)
    // The remarks block is skipped when remarks are empty or whitespace only.
    if (entry.remarks.isNotBlank()) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_FFFFFF))
                    .padding(bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "备注：",
                modifier =
                    Modifier
                        .padding(start = 15.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
            // Line height and font size both pass through the display service's scaling, so their
            // 23:15 ratio is kept.
            Text(
                text = entry.remarks,
                modifier =
                    Modifier
                        .padding(
                            start = 15.dp,
                            top = 4.dp,
                            end = 15.dp,
                        ),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(23f).sp,
            )
        }
    }
    // The grid appears only when there are images, so video clicks are only reachable when imgList
    // is non-empty.
    if (entry.imgList.isNotEmpty()) {
        EntryImageGrid(entry = entry, onPreviewImgClick = onPreviewImgClick, onVideoClick = onVideoClick)
    }
}
