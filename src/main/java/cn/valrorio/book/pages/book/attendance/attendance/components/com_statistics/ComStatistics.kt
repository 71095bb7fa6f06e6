/*
 * Shows the company's attendance figures for one day and each member's figures for that day's
 * month, with controls to step between days. ComStatistics keeps all screen state in remembered
 * holders and passes them to getData, which fills them from attendanceService on the IO
 * dispatcher. The first launch, both events and both day controls all go through getData. oldDate
 * is the day on screen: getData writes it before fetching and drops any response whose day no
 * longer matches it. Taps on stats and member rows leave through onNavigate with a route and its
 * parameters.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.com_statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.asRecordList
import cn.valrorio.book.services.attendanceService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate

/**
 * Opened when a daily stat is tapped, with the shown day, the stat's detail type and its label.
 */
private const val ROUTE_DETAILS = "pages/book/attendance/collect/details/details"

/**
 * Opened from a member row, with that member's id, name and portrait and the shown month.
 */
private const val ROUTE_MY_COLLECT = "pages/book/attendance/collect/my_collect/my_collect"

/*
 * Company attendance statistics: the day's overview of the whole book, with a day switcher,
 * and the members' statistics of that month.
 */
@Composable
fun ComStatistics(
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AttendanceComStatistics") }
    val scope = rememberCoroutineScope()
    // Click handlers read .value when tapped, so they call the caller's latest onNavigate, not the
    // one from the first composition.
    val onNavigateState = rememberUpdatedState(onNavigate)
    val nowDate = remember { mutableStateOf<ComStatisticsCalendarDateInfo?>(null) }
    val monthDate = remember { mutableStateOf("") }
    // Null while the shown day has no loaded data; the card then falls back to a default
    // AttendanceDayData.
    val dayData = remember { mutableStateOf<AttendanceDayData?>(null) }
    val list = remember { mutableStateOf<List<ComStatisticsMemberStatisticItem>>(emptyList()) }
    // Holds the ISO date of the most recent request. It stays blank until the first getData call,
    // so readers fall back to today.
    val oldDate = remember { mutableStateOf("") }

    // Keyed on Unit, so it loads today's data once, on first composition only.
    LaunchedEffect(Unit) {
        getData(logger, nowDate, monthDate, dayData, list, oldDate, LocalDate.now().toString())
    }
    // Both the refresh and the show event reload the day on screen.
    DisposableEffect(Unit) {
        // Each event launches a separate load on the composition scope for the day on screen, or
        // for today if no day has been set yet.
        val reload: (Any?) -> Unit = {
            scope.launch { getData(logger, nowDate, monthDate, dayData, list, oldDate, oldDate.value.ifBlank { LocalDate.now().toString() }) }
        }
        // Both event ids go into the effect's result, and no other code keeps them.
        ComStatisticsSubscriptionDisposable(
            EventUtil.on("attendance-refresh-com", reload),
            EventUtil.on("attendance-com-show", reload)
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .background(colorResource(R.color.color_F0F0F0))
            .padding(horizontal = 15.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Steps one day back from oldDate, or from today if oldDate is blank or unparsable.
            // Each tap starts its own load, and getData discards a slower earlier load once
            // oldDate has moved on.
            Icon(symbol = "\ueab4", iconSize = 14f, iconColor = colorResource(R.color.color_000000), modifier = Modifier
                .padding(horizontal = 20.dp)
                .clickable { scope.launch { getData(logger, nowDate, monthDate, dayData, list, oldDate, shiftDate(oldDate.value, -1)) } })
            Text(
                text = nowDate.value?.fullDate.orEmpty(),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
            // Same as the back control, but one day forward.
            Icon(symbol = "\ueac3", iconSize = 14f, iconColor = colorResource(R.color.color_000000), modifier = Modifier
                .padding(horizontal = 20.dp)
                .clickable { scope.launch { getData(logger, nowDate, monthDate, dayData, list, oldDate, shiftDate(oldDate.value, 1)) } })
        }
        // Gives the card a value to show while a new day is still loading or after a failed load.
        val day = dayData.value ?: AttendanceDayData()
        // The third argument becomes the details page's type. The card's colour rule also checks
        // the "all" and "clock" values.
        ComStatisticsCard(
            title = "每日统计",
            items = listOf(
                ComStatisticsStatItem("应打卡", day.all, "all"),
                ComStatisticsStatItem("已打卡", day.clock, "clock"),
                ComStatisticsStatItem("未打卡", day.notClock, "notClock"),
                ComStatisticsStatItem("迟到", day.late, "late"),
                ComStatisticsStatItem("早退", day.leave, "leave"),
                ComStatisticsStatItem("缺卡", day.miss, "miss"),
                ComStatisticsStatItem("旷工", day.absent, "absent"),
                ComStatisticsStatItem("外勤", day.out, "out"),
                ComStatisticsStatItem("待审批", day.approval, "approval"),
            )
        ) { item ->
            onNavigateState.value(ROUTE_DETAILS, mapOf("date" to oldDate.value, "type" to item.detailType, "title" to item.label))
        }
        Text(
            text = "成员月度统计（${monthDate.value}）",
            modifier = Modifier.padding(top = 15.dp, bottom = 10.dp),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
        // One row per member, in the order the service returned them. An empty or cleared list
        // shows only the heading.
        list.value.forEach { member ->
            ComStatisticsMemberRow(member) {
                onNavigateState.value(
                    ROUTE_MY_COLLECT,
                    mapOf(
                        "target" to mapOf("userId" to member.userId, "name" to member.name, "portrait" to member.portrait),
                        "date" to monthDate.value
                    )
                )
            }
        }
        // Extra space after the last row so it can scroll clear of anything drawn over the bottom
        // of the screen.
        Spacer(modifier = Modifier.height(100.dp))
    }
}

// A white card of three stats a row; tapping one opens its details.
@Composable
private fun ComStatisticsCard(title: String, items: List<ComStatisticsStatItem>, onClick: (ComStatisticsStatItem) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(bottom = 10.dp)
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 15.dp, top = 15.dp, bottom = 5.dp),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
        // Nine stats give three rows of three. Cells share width by weight, so a shorter last row
        // would stretch its cells: two cells would each take half the width.
        items.chunked(3).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                row.forEach { item ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .height(70.dp)
                            .clickable { onClick(item) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // Any positive count other than "all" and "clock" uses color_C40000; zero
                        // counts, and every count of those two, use color_000000.
                        Text(
                            text = item.value.toString(),
                            color = colorResource(if (item.value > 0 && item.detailType !in setOf("all", "clock")) R.color.color_C40000 else R.color.color_000000),
                            fontSize = getDisplayService().getFontSize(22f).sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = item.label,
                            modifier = Modifier.padding(top = 5.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ComStatisticsMemberRow(member: ComStatisticsMemberStatisticItem, onClick: () -> Unit) {
    // The bottom padding sits before the clip, so it adds a gap between cards. Clickable comes
    // before the inner padding, so the whole card, padding included, takes the tap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 5.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 10.dp)
    ) {
        Text(
            text = member.name,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
        // Counts use count(), so 2.0 shows as 2 and 1.5 stays 1.5.
        Text(
            text = "迟到${count(member.late)}次 早退${count(member.leave)}次 缺卡${count(member.miss)}次 旷工${count(member.absent)}天 " +
                "请假${count(member.askoff)}天 外勤${count(member.out)}次",
            modifier = Modifier.padding(top = 5.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp
        )
    }
}

// Loads the company's attendance overview of the date and the members' statistics of its month.
internal suspend fun getData(
    logger: Logger,
    nowDate: MutableState<ComStatisticsCalendarDateInfo?>,
    monthDate: MutableState<String>,
    dayData: MutableState<AttendanceDayData?>,
    list: MutableState<List<ComStatisticsMemberStatisticItem>>,
    oldDate: MutableState<String>,
    date: String
) {
    // A blank or unparsable date falls back to today instead of failing the load.
    val day = runCatching { LocalDate.parse(date) }.getOrElse { LocalDate.now() }
    // dayOfWeek.value runs from Monday 1 to Sunday 7, so % 7 maps Sunday to 0 and leaves the other
    // days unchanged. Month and day are zero-padded, so month 3 becomes "03".
    nowDate.value = ComStatisticsCalendarDateInfo(day.toString(), day.year, "%02d".format(day.monthValue), "%02d".format(day.dayOfMonth), day.dayOfWeek.value % 7)
    // The first seven characters of an ISO date are the year and month, which label the members'
    // section.
    monthDate.value = day.toString().take(7)
    oldDate.value = day.toString()
    // On a day change, the old day's figures and members are cleared before the request so they
    // never show under the new date. A reload of the same day keeps them visible until new data
    // arrives.
    if (dayData.value?.date != day.toString()) {
        dayData.value = null
        list.value = emptyList()
    }
    try {
        // A null response ends the load and leaves the state as set above.
        val data = withContext(Dispatchers.IO) { attendanceService.getStatisticsData(day.toString()) } ?: return
        // A newer request has already changed the day on screen, so this result is dropped.
        if (oldDate.value != day.toString()) return
        dayData.value = AttendanceDayData(
            date = day.toString(),
            clock = data.intOf("clock"),
            all = data.intOf("all"),
            notClock = data.intOf("notClock"),
            miss = data.intOf("miss"),
            out = data.intOf("out"),
            late = data.intOf("late"),
            leave = data.intOf("leave"),
            absent = data.intOf("absent"),
            approval = data.intOf("approval")
        )
        list.value = asRecordList(data["list"]).map {
            // userId goes through doubleOf, so 12, 12.0 and "12" all give 12. A missing name or
            // portrait becomes an empty string.
            ComStatisticsMemberStatisticItem(
                userId = it.doubleOf("userId").toLong(),
                name = it["name"]?.toString().orEmpty(),
                portrait = it["portrait"]?.toString().orEmpty(),
                late = it.doubleOf("late"),
                leave = it.doubleOf("leave"),
                miss = it.doubleOf("miss"),
                askoff = it.doubleOf("askoff"),
                absent = it.doubleOf("absent"),
                out = it.doubleOf("out"),
                approval = it.doubleOf("approval"),
                askoffAppr = it.doubleOf("askoffAppr")
            )
        }
    } catch (e: Exception) {
        // A failure is only logged. The screen keeps either the cleared state or the previous
        // day's values, as left above.
        logger.error("[AttendanceComStatistics] attendance/get/statisticsData error", e.message.orEmpty())
    }
}

/**
 * Same parse fallback as getData, so shifting from a blank date moves relative to today.
 */
private fun shiftDate(date: String, days: Long): String =
    (runCatching { LocalDate.parse(date) }.getOrElse { LocalDate.now() }).plusDays(days).toString()

/**
 * Whole numbers drop their fraction: 3.0 shows as 3, while 0.5 is shown as is.
 */
private fun count(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * Numbers convert directly and other values are parsed from their text. A missing key, a null or
 * unparsable text gives 0.0, so "abc" reads as 0.0.
 */
private fun Map<String, Any?>.doubleOf(key: String): Double = when (val value = this[key]) {
    is Number -> value.toDouble()
    else -> value?.toString()?.toDoubleOrNull() ?: 0.0
}

/**
 * Truncates toward zero, so a value of 3.7 becomes 3.
 */
private fun Map<String, Any?>.intOf(key: String): Int = doubleOf(key).toInt()
