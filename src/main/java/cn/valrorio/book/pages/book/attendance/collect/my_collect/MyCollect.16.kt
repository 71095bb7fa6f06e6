package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The first string is the type key matched by sectionData, listItemText and subjectByType, so
 * renaming it breaks those lookups. "外勤" keeps its key while showing "超出范围打卡".
 */
private fun sections(): List<StatisticSectionConfig> {
    return listOf(
        StatisticSectionConfig("出勤天数", "出勤天数", "无出勤天数", false, true),
        StatisticSectionConfig("迟到", "迟到", "无迟到", true, true),
        StatisticSectionConfig("早退", "早退", "无早退", true, true),
        StatisticSectionConfig("缺卡", "缺卡", "无缺卡", true, true),
        StatisticSectionConfig("旷工", "旷工", "无旷工", true, true),
        StatisticSectionConfig("请假", "请假", "无请假", true, true),
        StatisticSectionConfig("外勤", "超出范围打卡", "无超出范围打卡", true, true),
        StatisticSectionConfig("平均工时", "平均工时", "无平均工时", false, false)
    )
}

/**
 * Any type not matched here, including "平均工时" and unknown keys, falls through to data.hour.
 * data.rest is never returned from this function.
 */
private fun sectionData(data: MyStatisticsData, type: String): StatisticsSectionData {
    return when (type) {
        "出勤天数" -> data.clock
        "迟到" -> data.late
        "早退" -> data.leave
        "缺卡" -> data.miss
        "旷工" -> data.absent
        "请假" -> data.askoff
        "外勤" -> data.out
        else -> data.hour
    }
}

/**
 * These two types report false even if their section data carries approval = true.
 */
private fun sectionApproval(data: MyStatisticsData, type: String): Boolean {
    return when (type) {
        "出勤天数", "平均工时" -> false
        else -> sectionData(data, type).approval
    }
}

private fun listItemText(type: String, item: StatisticsListItem): String {
    return when (type) {
        "迟到" -> item.content.replace("0分钟", "")
        "早退" -> item.content.replace("0分钟", "")
        "外勤" -> "${if (item.type == "下班") "上下班" else "上班"} ${item.content}"
        "缺卡" -> {
            // A blank today falls back to a label from type. "下班" gives "下班" and anything else
            // gives "上下班", the reverse of the 外勤 and 出勤天数 branches.
            val time = item.today.ifBlank { if (item.type == "下班") "下班" else "上下班" }
            "$time ${item.content}"
        }
        "出勤天数" -> "${if (item.type == "下班") "上下班" else "上班"} ${item.content}"
        else -> item.content
    }
}

private fun subjectByType(type: String): String {
    return when (type) {
        "出勤天数" -> "出勤"
        "外勤" -> "外勤"
        else -> type
    }
}

/**
 * Strips the "次" and "天" units before parsing, so "3次" gives 3 and " 2天" gives 2. Anything still
 * not an integer counts as 0.
 */
private fun itemCount(text: String): Int {
    return text.replace("次", "").replace("天", "").trim().toIntOrNull() ?: 0
}

private fun itemDate(item: StatisticsListItem): String {
    // Keeps the text before the first space. A blank first token, as with a leading space, returns
    // the whole date unchanged.
    return item.date.split(" ").firstOrNull().orEmpty().ifBlank { item.date }
}

@Composable
private fun StatusOptionRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp)
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selection only changes the label colour and the toggle icon. The row stays clickable
            // either way.
            Text(
                text = label,
                modifier = Modifier.padding(end = 15.dp),
                color = colorResource(if (selected) R.color.color_C40000 else R.color.color_000000),
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold
            )
            Image(
                painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(22.5.dp)
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_F0F0F0)
        )
    }
}

// Returns the tapped index, or -1 when there is nothing to choose from.
private suspend fun showActionSheetAwait(itemList: List<String>): Int {
    if (itemList.isEmpty()) return -1
    // The sheet callback may arrive after the coroutine is cancelled. The isActive check keeps it
    // from resuming a finished continuation.
    return suspendCancellableCoroutine { continuation ->
        Uni.showActionSheet(itemList, "取消") { result ->
            if (continuation.isActive) {
                continuation.resume(result.tapIndex)
            }
        }
    }
}

private fun toMyStatisticsData(value: Any?): MyStatisticsData {
    // A missing or non-map value becomes an empty map, so every field goes through its helper's
    // default rather than failing.
    val map = asMap(value).orEmpty()
    return MyStatisticsData(
        date = normalizeMonth(firstString(map, "date")),
        hour = toStatisticsSectionData(map["hour"]),
        clock = toStatisticsSectionData(map["clock"]),
        rest = toStatisticsSectionData(map["rest"]),
        late = toStatisticsSectionData(map["late"]),
        leave = toStatisticsSectionData(map["leave"]),
        miss = toStatisticsSectionData(map["miss"]),
        absent = toStatisticsSectionData(map["absent"]),
        askoff = toStatisticsSectionData(map["askoff"]),
        out = toStatisticsSectionData(map["out"])
    )
}

private fun toStatisticsSectionData(value: Any?): StatisticsSectionData {
    val map = asMap(value).orEmpty()
    return StatisticsSectionData(
        content = firstString(map, "content"),
        list = asMapList(map["list"]).map { record -> toStatisticsListItem(record) },
        approval = firstBoolean(map, "approval")
    )
}

private fun toStatisticsListItem(record: Map<String, Any?>): StatisticsListItem {
    return StatisticsListItem(
        id = firstLong(record, "id"),
        approval = firstLong(record, "approval"),
        date = firstString(record, "date"),
        type = firstString(record, "type"),
        content = firstString(record, "content"),
        today = firstString(record, "today"),
        raw = record
    )
}

// Prefers the record's ids over the route's; ids that are not positive count as missing.
private fun resolveTargetUserId(targetRecord: Map<String, Any?>, routeParams: Map<String, Any?>): Long {
    return firstLong(targetRecord, "userId").takeIf { it > 0L }
        ?: firstLong(targetRecord, "id").takeIf { it > 0L }
        ?: firstLong(routeParams, "userId").takeIf { it > 0L }
        ?: firstLong(routeParams, "id")
}
