package cn.valrorio.book.pages.book.common.sold

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// The date filter row: the date type button, the start and end date boxes and the profit button.
@Composable
private fun SoldFilterDateRow(
    dateType: String,
    startDate: String,
    endDate: String,
    sharePageFilterStyle: Boolean,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onProfitClick: () -> Unit
) {
    // Fixed at 40dp so share-style buttons (40dp) fill the full height, while the default 35dp
    // buttons sit vertically centred with a small gap.
    Row(
        modifier = Modifier.fillMaxWidth().height(40.dp).background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // In share style it has no outer padding and sits flush at the row's left edge, so only
        // its right corners are rounded.
        SoldFilterButton(
            text = dateType,
            modifier = if (sharePageFilterStyle) Modifier else Modifier.padding(start = 10.dp, end = 5.dp),
            color = colorResource(R.color.color_C40000),
            fontWeight = FontWeight.Bold,
            fontSize = if (sharePageFilterStyle) 14f else 13f,
            startPadding = if (sharePageFilterStyle) 3.dp else 0.dp,
            endPadding = if (sharePageFilterStyle) 3.dp else 0.dp,
            shape = if (sharePageFilterStyle) RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp) else RoundedCornerShape(0.dp),
            height = if (sharePageFilterStyle) 40.dp else 35.dp,
            onClick = onDateTypeClick
        )
        // Weight 1 gives this inner row whatever width the two buttons leave, so longer button
        // text narrows the date boxes rather than pushing the profit button out.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Equal weights split that width evenly between the start and end boxes.
            SoldDateBox(startDate, Modifier.weight(1f), sharePageFilterStyle, onStartDateClick)
            Text(
                "-",
                modifier = Modifier.padding(horizontal = (if (sharePageFilterStyle) 1.5f else 2.5f).dp),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp
            )
            SoldDateBox(endDate, Modifier.weight(1f), sharePageFilterStyle, onEndDateClick)
        }
        // Mirrors the date type button: 5dp/10dp outer insets by default, all corners rounded in
        // share style.
        SoldFilterButton(
            text = "利润分配",
            modifier = if (sharePageFilterStyle) Modifier else Modifier.padding(start = 5.dp, end = 10.dp),
            fontSize = if (sharePageFilterStyle) 14f else 13f,
            startPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
            endPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
            shape = RoundedCornerShape(if (sharePageFilterStyle) 3.dp else 0.dp),
            height = if (sharePageFilterStyle) 40.dp else 35.dp,
            onClick = onProfitClick
        )
    }
}
