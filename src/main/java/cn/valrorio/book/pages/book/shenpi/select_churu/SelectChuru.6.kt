package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Filter panel: a row of type, proposer and approver filters
// and a row of start and end date buttons.
@Composable
private fun SelectChuruFilterPanel(
    typeText: String,
    proposerText: String,
    approverText: String,
    startText: String,
    endText: String,
    onTypeClick: () -> Unit,
    onProposerClick: () -> Unit,
    onApproverClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit
) {
    val color_DCDCDC = colorResource(id = R.color.color_DCDCDC)
    val color_FFFFFF = colorResource(id = R.color.color_FFFFFF)
    val color_A9A9A9 = colorResource(id = R.color.color_A9A9A9)
    val color_333333 = colorResource(id = R.color.color_333333)

    // 控制样式
    val modifier_filter = Modifier.fillMaxWidth().height(32.dp).background(color_FFFFFF)
    // drawBehind comes before padding, so the divider spans the full row width and ignores the
    // 15dp side padding. The y of 0 puts it on the top edge.
    val modifier_date = Modifier.fillMaxWidth().height(50.dp).background(color_FFFFFF).drawBehind {
        // Divider line above the date row
        drawLine(color_DCDCDC, Offset(0f, 0f), Offset(size.width, 0f))
    }.padding(start = 15.dp,end=15.dp)

    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = modifier_filter,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The row has no padding of its own. This button's 15dp start padding lines its text
            // up with the date row's 15dp inset.
            FilterButton(
                typeText,
                modifier = Modifier.weight(1f),
                horizontal = Arrangement.Start,
                startPadding = 15.dp,
                endPadding = 5.dp,
                onClick = onTypeClick
            )
            FilterButton(
                proposerText,
                modifier = Modifier.weight(1f),
                horizontal = Arrangement.Center,
                startPadding = 5.dp,
                endPadding = 5.dp,
                onClick = onProposerClick
            )
            // The 10dp padding comes after weight, so this button still gets an equal third of the
            // row. Only its inner area shrinks, by 20dp in total.
            FilterButton(
                approverText,
                modifier = Modifier.weight(1f).padding(start = 10.dp,end=10.dp),
                horizontal = Arrangement.Center,
                startPadding = 5.dp,
                endPadding = 5.dp,
                onClick = onApproverClick
            )
        }
        Row(
            modifier = modifier_date,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Font sizes go through getDisplayService().getFontSize rather than being fixed sp
            // values.
            Text(
                text = "申请日期",
                color = color_A9A9A9,
                fontSize = getDisplayService().getFontSize(14f).sp
            )
            Spacer(modifier = Modifier.width(10.dp))
            // Both date buttons have weight 1f, so they split equally whatever width is left after
            // the label, spacer and dash.
            DateButton(startText, modifier = Modifier.weight(1f), onClick = onStartDateClick)
            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 2.dp),
                color = color_333333,
                fontSize = getDisplayService().getFontSize(13f).sp,
                textAlign = TextAlign.Center
            )
            DateButton(endText, modifier = Modifier.weight(1f), onClick = onEndDateClick)
        }
    }
}
