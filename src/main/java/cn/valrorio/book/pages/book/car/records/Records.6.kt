package cn.valrorio.book.pages.book.car.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Composables that draw a bill record's status mark and its content area.
@Composable
private fun RecordsStatusMark(
    item: BillRecordItem,
) {
    // The box stays 10x8 dp even when nothing is drawn, so rows with and without a mark keep the
    // same width.
    Box(
        modifier = Modifier
            .width(10.dp)
            .height(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Status "1" shows a green bar at the top, status "2" a red cross.
        when {
            // A blank or whitespace-only item name draws no mark whatever the status; this check
            // comes first so it wins over both status branches.
            item.itemName.trim().isEmpty() -> Unit
            item.status == "1" -> {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 3.dp)
                        .width(10.dp)
                        .height(2.dp)
                        .background(Color(0xFF43CC00)),
                )
            }

            item.status == "2" -> {
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(8.dp)
                        .background(colorResource(R.color.color_C40000)),
                )
                // Both bars sit centered in the 10x8 box, so the 2x8 vertical bar and the 8x2
                // horizontal bar overlap into a cross at the middle.
                Box(
                    modifier = Modifier
                        .width(8.dp)
                        .height(2.dp)
                        .background(colorResource(R.color.color_C40000)),
                )
            }
        }
    }
}

@Composable
private fun RecordsContentArea(
    item: BillRecordItem,
    onImagePreview: (Int, List<String>) -> Unit,
) {
    val displayService = getDisplayService()
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        // The name is matched exactly, with no trimming, so a name with surrounding spaces falls
        // through to the plain text branch.
        when (item.itemName) {
            "车况标注" -> {
                item.content.forEach { RecordsRateRow(rateValue(it), false) }
            }

            "客户级别" -> {
                // The two rate branches differ only in the boolean passed to the row.
                item.content.forEach { RecordsRateRow(rateValue(it), true) }
            }

            "利润设置" -> {
                item.content.forEach {
                    // Here the colour comes from the parsed pair's second value, not from the
                    // item's own isNew flag as in the other branch.
                    val parsed = parseProfitSettingContent(it)
                    Text(
                        parsed.first,
                        modifier = Modifier.padding(top = 2.dp),
                        color = normalItemColor(parsed.second),
                        fontSize = displayService.getFontSize(13f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 16.sp,
                    )
                }
            }

            else -> {
                item.content.forEach {
                    val text = contentText(it)
                    Text(
                        text,
                        modifier = Modifier.padding(top = 2.dp),
                        color = normalItemColor(item.isNew),
                        fontSize = displayService.getFontSize(13f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 16.sp,
                    )
                }
                // Images are shown only for items that match none of the named cases; images on
                // those items are never drawn.
                if (item.imgList.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each thumb gets its index and the whole list, so a tap can open the
                        // preview at that image.
                        item.imgList.forEachIndexed { index, it ->
                                RecordsImageThumb(it, index, item.imgList, onImagePreview)                        }
                    }
                }
            }
        }
    }
}
