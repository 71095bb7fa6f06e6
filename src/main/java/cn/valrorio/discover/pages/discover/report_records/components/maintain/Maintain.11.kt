package cn.valrorio.discover.pages.discover.report_records.components.maintain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

@Composable
private fun MaintainTip(text: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween pins the label to the start and the "点击查询" group to the end edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "温馨提示：",
                color = colorResource(id = R.color.color_C40000),
                fontSize = displayService.getFontSize(12f).sp
            )
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "点击查询",
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(12f).sp
                )
                Icon(
                    iconName = "\ueac3",
                    size = 13f,
                    color = colorResource(id = R.color.color_A9A9A9)
                )
            }
        }
        // The caller's text sits on its own line under the header row, in the same colour as the
        // label.
        Text(
            text = text,
            modifier = Modifier.padding(top = 2.dp),
            color = colorResource(id = R.color.color_C40000),
            fontSize = displayService.getFontSize(12f).sp
        )
    }
}

@Composable
private fun MaintainFooter(isLastPage: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A spinner shows while more pages may still arrive, and the end marker shows only once
        // isLastPage is true.
        if (!isLastPage) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colorResource(id = R.color.color_8B8B8B),
                strokeWidth = 2.dp
            )
            Text(
                text = "正在拼命拉取...",
                modifier = Modifier.padding(start = 5.dp),
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(14f).sp
            )
        } else {
            Text(
                text = "-- 没有更多了 --",
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
    }
}

// Dedupes by stableKey: a later record replaces an earlier one but keeps its first position.
private fun mergeMaintainRecords(oldList: List<MaintainRecordItem>, newList: List<MaintainRecordItem>): List<MaintainRecordItem> {
    // An empty page hands back oldList itself, so no dedupe pass runs over the existing records.
    if (newList.isEmpty()) return oldList
    // associateBy keeps the first position of each key but the last value, e.g. old [A1, B] plus
    // new [A2, C] gives [A2, B, C].
    return (oldList + newList).associateBy { it.stableKey }.values.toList()
}
