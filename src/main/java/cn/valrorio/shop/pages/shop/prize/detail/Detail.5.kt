package cn.valrorio.shop.pages.shop.prize.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

// Prize record section: the settings list, the draw summary row and the list of
// draw records.
@Composable
private fun PrizeRecordContent(state: PrizeDetailPageState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.color_F0F0F0),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(vertical = 5.dp),
        ) {
            // With an empty settingList, this block still shows its 5dp vertical padding on white.
            state.detail.settingList.forEach { item ->
                PrizeSettingRow(item)
            }
        }

        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(colorResource(R.color.color_C40000)),
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp),
        ) {
            // The person count comes from recordPersons, while the draw count is the size of
            // recordList, so the two can differ: 3 persons and 5 records show "已抽奖3人/5次".
            Text(
                text = "已抽奖${state.recordPersons}人/${state.detail.recordList.size}次",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.width(100.dp),
            )
            Text(
                text = "中奖结果",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.weight(1f),
            )
            // End alignment puts the time against the right padding, opposite the left-aligned
            // summary.
            Text(
                text = "抽奖时间",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
            )
        }

        // Records appear in list order under the header, whose draw count uses this same list.
        state.detail.recordList.forEach { item ->
            PrizeRecordRow(item)
        }
    }
}
