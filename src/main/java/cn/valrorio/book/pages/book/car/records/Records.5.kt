package cn.valrorio.book.pages.book.car.records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * Turning off font padding keeps small text from gaining extra space above and below, so the
 * header stays as tight as the 13sp line height set below.
 */
private val RecordsCompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)
@Composable
private fun RecordsHeaderText(text: String) {
    Text(
        text = text,
        color = colorResource(R.color.color_454545),
        fontSize = displayService.getFontSize(12f).sp,
        lineHeight = displayService.getFontSize(13f).sp,
        style = RecordsCompactTextStyle
    )
}
@Composable
private fun RecordsLoadingTip(recordTip: String, onTap: () -> Unit) {
    // While loading, the tip is shown plain; otherwise it looks like a link
    val isLoading = recordTip == "正在加载历史存根..."
    Text(
        text = recordTip,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 75.dp)
            .height(50.dp)
            .clickable(onClick = onTap),
        color = if (isLoading) colorResource(R.color.color_606060) else Color(0xFF007AFF),
        fontSize = displayService.getFontSize(15f).sp,
        textDecoration = if (isLoading) TextDecoration.None else TextDecoration.Underline,
        textAlign = TextAlign.Center
    )
}
@Composable
fun RecordsRowItem(
    item: BillRecordItem,
    onPreview: (Int, List<String>) -> Unit
) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .background(colorResource(R.color.color_FFFFFF))) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Left column is a fixed 80dp: the status mark plus a 65dp name, so the name column
            // lines up across rows whatever the content length.
            Row(
                modifier = Modifier
                    .width(80.dp)
                    .padding(top = 2.dp),
                verticalAlignment = Alignment.Top
            ) {
                RecordsStatusMark(item = item)
                Text(
                    text = item.itemName,
                    fontSize = displayService.getFontSize(12f).sp,
                    color = recordSideTextColor(item.isNew),
                    modifier = Modifier.width(65.dp)
                )
            }

            // Only the content area takes weight(1f), so it absorbs the leftover width after the
            // fixed-width left column and the right area are measured.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 5.dp),
                verticalAlignment = Alignment.Top
            ) {
                RecordsContentArea(item, onPreview)
            }
            RecordsRightArea(item = item)
        }

        // Half-dp divider drawn inside each row, so the last row is also followed by a line.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}
