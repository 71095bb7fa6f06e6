package cn.valrorio.book.pages.book.manage.export.investment

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

// Row with the date type selector on the left and the start/end date boxes on the right.
@Composable
private fun DateRangeWithTypeRow(
    dateType: String,
    startDate: String,
    endDate: String,
    cardBg: Color,
    textColor: Color,
    dividerColor: Color,
    onDateTypeClick: () -> Unit,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(cardBg),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Same 45dp height as the outer row, so the selector fills the row vertically. The padding
        // sits outside clickable, so only the label and icon respond to taps, not the 15dp start
        // inset.
        Row(
            modifier = Modifier
                .height(45.dp)
                .padding(start = 15.dp, end = 5.dp)
                .clickable { onDateTypeClick() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The bookkeeping date type is shown under the creation date label
            Text(
                text = if (dateType == "\u8bb0\u8d26\u65e5\u671f") "\u521b\u5efa\u65e5\u671f" else dateType,
                color = textColor,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Icon(
                "\ueab5",
                13f,
                textColor,
                modifier = Modifier.padding(start = 5.dp)
            )
        }

        // The weight makes this row take all width the type selector leaves, so the selector keeps
        // its natural width and Arrangement.End pushes both date boxes to the right edge.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(end = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 起始时间
            DateBox(startDate, cardBg, textColor, dividerColor, onStartClick)

            // The separator uses the same scaled 14f size as the type label so both stay in
            // proportion.
            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 2.5.dp),
                color = textColor,
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.Center
            )

            // 结束时间
            DateBox(endDate, cardBg, textColor, dividerColor, onEndClick)
        }
    }
}
