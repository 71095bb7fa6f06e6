package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService

// Filter panel: keyword search bar, date type switch and the start/end date pickers,
// followed by a grey separator.
@Composable
private fun RecordFilterPanel(
    keyword: String,
    dateType: String,
    sdate: String,
    edate: String,
    redColor: Color,
    textColor: Color,
    lineColor: Color,
    sectionBackground: Color,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(sectionBackground)
            .padding(top = 10.dp, bottom = 10.dp)
    ) {
        SearchInputBar(
            hint = "搜索封账标题",
            value = keyword,
            onValueChange = onKeywordChange,
            onSearch = { onSearch() },
            onDone = { onSearch() },
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .align(Alignment.CenterHorizontally)
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, end = 15.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .height(34.dp)
                    .clickable { onDateTypeClick() }
                    .padding(start = 15.dp, end = 10.dp)
            ) {
                // The label shrinks in 0.5 sp steps from 14 to 9 (both scaled by displayService)
                // to stay on one line. Anything still too long is clipped.
                Text(
                    text = dateType,
                    color = if (dateType == "创建日期") redColor else textColor,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = displayService.getFontSize(9f).sp,
                        maxFontSize = displayService.getFontSize(14f).sp,
                        stepSize = 0.5.sp
                    ),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Clip,
                    maxLines = 1
                )
                Image(
                    painter = painterResource(R.drawable.book_down),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .size(10.dp)
                )
            }
            // This row takes all the width left after the date type label. Both date buttons
            // inside it have weight 1, so they split that width equally around the dash.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1f)
            ) {
                DateFilterButton(
                    text = sdate,
                    textColor = textColor,
                    lineColor = lineColor,
                    onClick = onStartDateClick,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "-",
                    color = textColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    modifier = Modifier.padding(horizontal = 3.dp)
                )
                DateFilterButton(
                    text = if (edate.isBlank()) "----/--/--" else edate,
                    textColor = textColor,
                    lineColor = lineColor,
                    onClick = onEndDateClick,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }

    // The separator is emitted after the Column, not inside it. It sits outside the section
    // background, and its placement depends on the caller's layout.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}
