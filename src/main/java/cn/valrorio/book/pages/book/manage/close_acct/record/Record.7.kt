package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

// One record entry: title with rename/delete action, range lines, status button and person/date line.
@Composable
private fun RecordItemView(
    state: RecordItemState,
    redColor: Color,
    textColor: Color,
    secondaryTextColor: Color,
    lightTextColor: Color,
    lineColor: Color,
    pageBackground: Color,
    sectionBackground: Color,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onStatusChange: (Boolean) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(sectionBackground)
                .padding(start = 15.dp, top = 12.5.dp, end = 15.dp, bottom = 15.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight plus a single ellipsized line keeps a long name from pushing the action
                // icon out of the row.
                Text(
                    text = state.name,
                    modifier = Modifier.weight(1f),
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A closed record offers only rename and an open record offers only delete, so one
                // action icon occupies the slot at a time.
                if (state.closed) {
                    // The 5dp padding makes a 25dp tap target around the 15dp icon, and shifting
                    // it 5dp right lines the icon's edge up with the section's 15dp end padding.
                    Box(
                        modifier = Modifier
                            .offset(x = 5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .clickable(onClick = onRename)
                            .padding(5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.edit_name),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            colorFilter = ColorFilter.tint(colorResource(R.color.color_272727)),
                        )
                    }
                } else {
                    // This uses the same 25dp target and 5dp shift as the rename action, so the
                    // icon stays in the same spot when the state flips.
                    Box(
                        modifier = Modifier
                            .offset(x = 5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .clickable(onClick = onDelete)
                            .padding(5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon("\uea7d", 15f, colorResource(R.color.color_272727))
                    }
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(bottom = 15.dp),
                thickness = 0.5.dp,
                color = lineColor,
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    // Each range line appears only when it has a value. If none do, the left
                    // column is empty and the status button still shows.
                    if (state.daily.hasValue()) {
                        RecordRangeLine("日常记账 | 收支日期", state.daily, secondaryTextColor)
                    }
                    if (state.stock.hasValue()) {
                        RecordRangeLine("库存车辆 | 收车日期", state.stock, secondaryTextColor)
                    }
                    if (state.sold.hasValue()) {
                        RecordRangeLine("已售车辆 | 销售日期", state.sold, secondaryTextColor)
                    }
                }
                // The callback receives the requested new state, the inverse of the current one,
                // rather than the current flag.
                RecordStatusButton(
                    state.closed,
                    redColor,
                    { onStatusChange(!state.closed) },
                )
            }
        }
        // The footer sits outside the section on the page background. It has no start padding
        // because the text fills the width and is end-aligned.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(pageBackground)
                .padding(top = 4.dp, end = 15.dp, bottom = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label prefix follows the closed flag, and the person and date are joined by a
            // single space.
            Text(
                text = "${if (state.closed) "封账" else "解封"}人/日期：${state.personName} ${state.date}",
                modifier = Modifier.fillMaxWidth(),
                color = lightTextColor,
                fontSize = getDisplayService().getFontSize(11f).sp,
                textAlign = TextAlign.End,
            )
        }
    }
}
