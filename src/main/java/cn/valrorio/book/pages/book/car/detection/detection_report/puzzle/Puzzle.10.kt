package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

private val posterBlue = Color(0xFF00458B)
private val posterText = Color(0xFF333333)

// Titled divider header followed by the report's sub-items laid out in rows of four.
@Composable
private fun DetectionPuzzleAttrSection(
    title: String,
    items: List<PuzzleReportSubItem>,
    topMargin: Int = 0
) {
    // Font padding is dropped and line height equals font size so the text fits inside the 9dp
    // cells.
    val style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
    // The placeholder and every item label share this font size.
    val itemFontSize = displayService.getFontSize(5f).sp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topMargin.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = posterBlue,
                fontSize = displayService.getFontSize(6f).sp,
                lineHeight = displayService.getFontSize(6f).sp,
                fontWeight = FontWeight.Bold,
                style = style
            )
            // The weighted divider takes whatever width the title leaves in the header row.
            HorizontalDivider(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 6.dp, end = 2.dp),
                color = Color(0xFFDCDCDC),
                thickness = 0.5.dp
            )
        }

        // An empty list shows one placeholder line instead of an empty grid.
        if (items.isEmpty()) {
            Text(
                text = "暂无检测项",
                modifier = Modifier.padding(top = 1.dp),
                color = Color(0xFF606060),
                fontSize = itemFontSize,
                lineHeight = itemFontSize,
                style = style
            )
        } else {
            // Rows hold up to four items, so 10 items give rows of 4, 4 and 2. Cells are
            // fixed-width, so a short last row stays left-aligned.
            items.chunked(4).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each cell is a fixed 58dp by 9dp with 2dp end padding, leaving 56dp: a 4dp
                    // icon, 2dp gap, and 50dp of one-line text that is ellipsized when longer.
                    rowItems.forEach { item ->
                        Row(
                            modifier = Modifier
                                .width(58.dp)
                                .height(9.dp)
                                .padding(end = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The status icon has no content description, so only the item name is
                            // announced.
                            AsyncImage(
                                model = statusIconUrl(item.status),
                                contentDescription = null,
                                modifier = Modifier.size(4.dp),
                                contentScale = ContentScale.Fit
                            )
                            Text(
                                text = shortItemName(item.name),
                                modifier = Modifier
                                    .padding(start = 2.dp)
                                    .weight(1f),
                                color = posterText,
                                fontSize = itemFontSize,
                                lineHeight = itemFontSize,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = style
                            )
                        }
                    }
                }
            }
        }
    }
}
