package cn.valrorio.book.pages.book.shenpi.select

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

private fun drawPanelBorder(color: Color, drawScope: DrawScope) = with(drawScope) {
    val strokeWidth = PANEL_BORDER_WIDTH_DP.dp.toPx()
    // drawLine centres the stroke on the line, so lifting it half a stroke keeps the whole stroke
    // inside the bounds. For example, a 3px stroke on a 150px-tall row gives y = 148.5, covering
    // 147 to 150.
    val y = size.height - strokeWidth / 2
    drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth)
}

private val PANEL_BORDER_WIDTH_DP = 1
private val DATE_SEPARATOR_FONT_SIZE = 13f

@Composable
private fun SelectFilterPanel(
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
    // colorResource is composable and cannot be called inside the drawBehind lambda, so the color
    // is read here during composition and captured.
    val dividerColor = colorResource(id = R.color.color_DCDCDC)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // All three buttons use weight 1f, so each takes an equal third of the row width.
        Row(
            modifier = Modifier.fillMaxWidth()
                .height(32.dp)
                .background(colorResource(id = R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilterButton(
                text = typeText,
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                gap = 15.dp,
                inset = 5.dp,
                onClick = onTypeClick
            )
            FilterButton(
                text = proposerText,
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                gap = 5.dp,
                inset = 5.dp,
                onClick = onProposerClick
            )
            // The padding comes after weight, so this button still gets its full third but its
            // content is inset 10dp on each side within it.
            FilterButton(
                text = approverText,
                modifier = Modifier.weight(1f)
                    .padding(start = 10.dp, end = 10.dp),
                horizontalArrangement = Arrangement.Center,
                gap = 5.dp,
                inset = 5.dp,
                onClick = onApproverClick
            )
        }
        // drawBehind sits after background, so the divider paints over the white fill. It sits
        // before padding, so the divider spans the full width, including the 15dp side insets.
        Row(
            modifier = Modifier.fillMaxWidth()
                .height(50.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .drawBehind(onDraw = {
                    drawPanelBorder(
                        color = dividerColor,
                        drawScope = this
                    )
                })
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "申请日期",
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
            Spacer(modifier = Modifier.width(10.dp))
            // Both date buttons use weight 1f, so they split equally whatever width the label,
            // spacer and separator leave.
            DateButton(
                text = startText,
                modifier = Modifier.weight(1f),
                onClick = onStartDateClick
            )
            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 2.dp),
                textAlign = TextAlign.Center,
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(DATE_SEPARATOR_FONT_SIZE).sp
            )
            DateButton(
                text = endText,
                modifier = Modifier.weight(1f),
                onClick = onEndDateClick
            )
        }
    }
}
