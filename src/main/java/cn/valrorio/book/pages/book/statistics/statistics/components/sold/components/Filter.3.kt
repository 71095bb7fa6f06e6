package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

@Composable
private fun SoldDateFilterRow(
    view: SoldFilterPanelParamView,
    isInuseDateType: Boolean,
    onDateTypeClick: () -> Unit,
    onStartInuseDateChange: () -> Unit,
    onEndInuseDateChange: () -> Unit,
    onStartDateChange: () -> Unit,
    onEndDateChange: () -> Unit,
    onSelectAllClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SoldDateTypeButton(
            text = view.dateType,
            onClick = onDateTypeClick,
        )
        // Weight 1f gives this row all width left after the type button and the fixed 60dp select
        // button; the two date boxes then split it evenly.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The flag picks which date pair and which callbacks are shown; each box must keep its
            // own callback, or a tap edits the wrong bound.
            if (isInuseDateType) {
                SoldDateBox(
                    text = displayDateText(view.startInuseDate),
                    modifier = Modifier.weight(1f),
                    onClick = onStartInuseDateChange,
                )
                SoldRangeSeparator()
                SoldDateBox(
                    text = displayDateText(view.endInuseDate),
                    modifier = Modifier.weight(1f),
                    onClick = onEndInuseDateChange,
                )
            } else {
                SoldDateBox(
                    text = displayDateText(view.startDate),
                    modifier = Modifier.weight(1f),
                    onClick = onStartDateChange,
                )
                SoldRangeSeparator()
                SoldDateBox(
                    text = displayDateText(view.endDate),
                    modifier = Modifier.weight(1f),
                    onClick = onEndDateChange,
                )
            }
        }
        // The label reflects the current view.selectAll state, but the same onSelectAllClick runs
        // either way, so the caller decides what toggling means.
        SoldSelectorButton(
            text = if (view.selectAll) "反选" else "全选",
            width = 60.dp,
            endPadding = 10.dp,
            horizontal = Arrangement.End,
            shape = RoundedCornerShape(
                topStart = 3.dp,
                topEnd = 0.dp,
                bottomEnd = 0.dp,
                bottomStart = 3.dp,
            ),
            onClick = onSelectAllClick,
        )
    }
}


@Composable
private fun SoldDateTypeButton(
    text: String,
    onClick: () -> Unit,
) {
    // Only the end corners are rounded, matching the select button, whose start corners alone are
    // rounded.
    Row(
        modifier = Modifier
            .height(30.dp)
            .clickablePressed(
                color = Color.Transparent,
                shape = RoundedCornerShape(
                    topEnd = 3.dp,
                    bottomEnd = 3.dp,
                ),
                onClick = onClick,
            )
            .padding(start = 10.dp, end = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Highlighting (red, bold) applies only when the label exactly equals "销售日期"; any other
        // date-type label renders black and normal weight.
        val selected = text == "销售日期"
        Text(
            text = text,
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_000000),
            fontSize = displayService.getFontSize(12f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        SoldFilterArrow(modifier = Modifier.padding(start = 5.dp))
    }
}
