package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.CalendarClockItem
import cn.valrorio.common.services.getDisplayService

@Composable
private fun MyStatisticsRecordNodeContent(
    node: DayRecordNode,
    typeText: String,
    dangerColor: Color,
) {
    Text(
        text = node.recordTitle(typeText),
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(17f).sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    // These chips are independent, so one record can show out-of-range, status, rest and leave
    // chips together.
    if (node.isOut) MyStatisticsStatusChip("超范围打卡", dangerColor, dangerColor)
    // A blank clockStatus shows no status chip; "正常" is green and every other value red.
    if (node.clockStatus.isNotBlank()) {
        val normal = node.isNormalStatus()
        MyStatisticsStatusChip(
            text = node.statusText(typeText),
            textColor = colorResource(if (normal) R.color.color_279F45 else R.color.color_C40000),
            borderColor = colorResource(if (normal) R.color.color_279F45 else R.color.color_C40000),
        )
    }
    if (node.isRest) {
        MyStatisticsStatusChip(
            text = "休息",
            textColor = colorResource(R.color.color_C40000),
            borderColor = colorResource(R.color.color_C40000),
        )
    }
    if (node.isAskoff) {
        MyStatisticsStatusChip(
            text = "请假",
            textColor = colorResource(R.color.color_C40000),
            borderColor = colorResource(R.color.color_C40000),
        )
    }
}

private fun recordNodeLocationClick(
    onLocationClick: (DayRecordLocation) -> Unit,
    node: DayRecordNode,
) {
    onLocationClick(node.location)
}

@Composable
private fun MyStatisticsStatusChip(
    text: String,
    textColor: Color,
    borderColor: Color,
) {
    // The 10dp corner is half the 20dp height, which gives a pill shape, and the clip and border
    // share it.
    Row(
        modifier = Modifier
            .height(20.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .padding(horizontal = 7.5.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With font padding off and the line height equal to the font size, the single line sits
        // centred in the 20dp row.
        Text(
            text = text,
            color = textColor,
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Center,
            lineHeight = getDisplayService().getFontSize(12f).sp,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}

private fun createDefaultRecords(): DayRecords {
    return DayRecords(
        date = "",
        times = 0,
        hour = "0",
        on = DayRecordNode(),
        off = DayRecordNode(),
    )
}

private fun parseGroupList(value: Any?): List<MyStatisticsGroupNode> {
    return asMapList(value).map { map ->
        MyStatisticsGroupNode(
            manager = firstBoolean(map, "manager"),
        )
    }
}

private fun parseClockList(value: Any?): List<CalendarClockItem> {
    return asMapList(value).map { map ->
        CalendarClockItem(
            date = firstString(map, "date"),
            rest = firstBoolean(map, "rest"),
            color = firstString(map, "color"),
            status = asStringList(map["status"]),
            approval = firstString(map, "approval"),
        )
    }
}

private fun Any?.toMonthData(): MonthData {
    // A null or non-map value falls back to an empty map, so every field is read from nothing.
    val map = asMap(this).orEmpty()
    return MonthData(
        date = firstString(map, "date"),
        day = firstInt(map, "day"),
        late = firstInt(map, "late"),
        leave = firstInt(map, "leave"),
        askoff = firstInt(map, "askoff"),
        approval = firstInt(map, "approval"),
    )
}

private fun Any?.toDayRecords(): DayRecords {
    val map = asMap(this).orEmpty()
    // A blank hour becomes "0", the same value the default records use.
    return DayRecords(
        date = firstString(map, "date"),
        times = firstInt(map, "times"),
        hour = firstString(map, "hour").ifBlank { "0" },
        on = map["on"].toDayRecordNode(),
        off = map["off"].toDayRecordNode(),
    )
}

private fun Any?.toDayRecordNode(): DayRecordNode {
    val map = asMap(this).orEmpty()
    return DayRecordNode(
        status = firstString(map, "status").ifBlank { "未打卡" },
        clockStatus = firstString(map, "clockStatus"),
        clockTime = firstString(map, "clockTime"),
        isOut = firstBoolean(map, "isOut"),
        isAskoff = firstBoolean(map, "isAskoff"),
        isRest = firstBoolean(map, "isRest"),
        img = firstString(map, "img"),
        remarks = firstString(map, "remarks"),
        location = map["location"].toDayRecordLocation(),
    )
}

private fun Any?.toDayRecordLocation(): DayRecordLocation {
    val map = asMap(this).orEmpty()
    return DayRecordLocation(
        address = firstString(map, "address"),
        longitude = firstDouble(map, "longitude"),
        latitude = firstDouble(map, "latitude"),
        tianditu = asMap(map["tianditu"]).orEmpty(),
    )
}

/**
 * The list always has three items; when askoff and leave are both 0 the third is "请假" with 0.
 */
private fun MonthData.monthItems(): List<MonthSummaryItem> {
    return buildList {
        add(MonthSummaryItem("出勤", "出勤(天)", day))
        add(MonthSummaryItem("迟到", "迟到(次)", late))
        // Early leaves take the third slot only when there is no leave to show
        if (askoff == 0 && leave != 0) {
            add(MonthSummaryItem("早退", "早退(次)", leave))
        } else {
            add(MonthSummaryItem("请假", "请假(天)", askoff))
        }
    }
}

private fun MonthData.monthDateText(): String {
    // A blank or whitespace-only date falls back to the current month.
    return date.trim().ifBlank { currentMonthNumberText() }
}

/**
 * A blank status is stored as "未打卡" when parsed, so a record with no status shows "未打卡" here
 * instead of an empty clock time.
 */
private fun DayRecordNode.recordTitle(typeText: String): String {
    return if (status != "未打卡") {
        "$typeText $clockTime"
    } else {
        "$typeText 未打卡"
    }
}

/**
 * "严重迟到" is shortened to "迟到" only on the "上班" record; other records show clockStatus unchanged.
 */
private fun DayRecordNode.statusText(typeText: String): String {
    return if (typeText == "上班" && clockStatus == "严重迟到") {
        "迟到"
    } else {
        clockStatus
    }
}

/**
 * No button when clockStatus is blank or "正常", or on a rest day, even when the status is abnormal.
 */
private fun DayRecordNode.shouldShowPatchButton(): Boolean {
    return clockStatus.isNotBlank() && clockStatus != "正常" && !isRest
}

/**
 * "缺卡" asks for a patch; every other abnormal status asks for a re-clock.
 */
private fun DayRecordNode.patchButtonText(): String {
    return if (clockStatus == "缺卡") "申请补卡" else "申请重打"
}

private fun DayRecordNode.isNormalStatus(): Boolean {
    return clockStatus == "正常"
}

/**
 * These keys are the same ones toDayRecords reads.
 */
private fun DayRecords.toRouteMap(): Map<String, Any> {
    return mapOf(
        "date" to date,
        "times" to times,
        "hour" to hour,
        "on" to on.toRouteMap(),
        "off" to off.toRouteMap(),
    )
}
