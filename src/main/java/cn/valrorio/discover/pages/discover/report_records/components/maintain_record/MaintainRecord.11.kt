package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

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

// Composables that draw the maintenance tip and the list footer, and a helper that
// merges two lists of maintenance records by their stable key.

@Composable
private fun MaintainRecordTip(text: String) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 10.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // SpaceBetween keeps the label at the start edge and the query prompt with its icon at the end
    // edge.
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = "温馨提示：",
        color = colorResource(R.color.color_C40000),
        fontSize = displayService.getFontSize(12f).sp
      )
      Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = "点击查询",
          color = colorResource(R.color.color_000000),
          fontSize = displayService.getFontSize(12f).sp
        )
        Icon(
          "\ueac3",
          13.dp,
          color = colorResource(R.color.color_A9A9A9),
        )
      }
    }
    // The caller's tip text sits on its own line below the header row.
    Text(
      text = text,
      modifier = Modifier.padding(top = 2.dp),
      color = colorResource(R.color.color_C40000),
      fontSize = displayService.getFontSize(12f).sp
    )
  }
}

@Composable
private fun MaintainRecordFooter(isLastPage: Boolean) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(50.dp),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Until the last page is reached the footer shows a spinner, and after that it shows the
    // end-of-list text.
    if (!isLastPage) {
      // 底部的补充加载块
      CircularProgressIndicator(
        modifier = Modifier.size(20.dp),
        color = colorResource(R.color.color_8B8B8B),
        strokeWidth = 2.dp
      )
      Text(
        text = "正在拼命拉取...",
        modifier = Modifier.padding(start = 5.dp),
        color = colorResource(R.color.color_C4C4C4),
        fontSize = displayService.getFontSize(14f).sp
      )
    } else {
      Text(
        text = "-- 没有更多了 --",
        color = colorResource(R.color.color_C4C4C4),
        fontSize = displayService.getFontSize(14f).sp
      )

    }
  }
}

private fun mergeMaintainRecords(
  oldList: List<MaintainRecordItem>,
  newList: List<MaintainRecordItem>
): List<MaintainRecordItem> {
  // With nothing to merge, the old list is returned as the same instance rather than a copy.
  if (newList.isEmpty()) return oldList
  // associateBy keeps the last item for a repeated key, but the key keeps the slot where it first
  // appeared. A new record therefore replaces its old copy in place, and records with new keys go
  // to the end. With old [a1, b1] and new [b2, c2], the result is [a1, b2, c2].
  val map = oldList
    .plus(newList)
    .associateBy { it.getStableKey() }
  return map.values.toList()
}
