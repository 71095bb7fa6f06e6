/*
 * Shows the book's attendance summary for one month, with arrows and a year-month picker to change
 * the month. getData resolves the date and resets the month's figures. It then fetches the
 * statistics and the two approval counts into remembered state that the page renders. Each
 * statistic row, the two approval rows and the member row navigate with the shown date. The page
 * reloads when its params change or the month changes.
 */
package cn.valrorio.book.pages.book.attendance.collect.collect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.attendanceService
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate

/**
 * Route for a single statistic's details; it receives the date, the type name and the label.
 */
private const val ROUTE_DETAILS = "pages/book/attendance/collect/details/details"

/*
 * The book's attendance summary for a month: one row per statistic (opening its details), the
 * pending approvals and leave approvals, and the members' statistics.
 */
@Composable
fun BookAttendanceCollectCollectCollectPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AttendanceCollect") }
    val scope = rememberCoroutineScope()
    val controller = remember { DatePickerController() }
    val nowDate = remember { mutableStateOf(CollectCalendarDateInfo()) }
    val monthData = remember { mutableStateOf(CollectMonthData()) }
    val approvalCount = remember { mutableStateOf(0) }
    val askoffCount = remember { mutableStateOf(0) }

    // Keyed on params, so a new params map loads again; a blank or missing "date" falls back to
    // today.
    LaunchedEffect(params) {
        getData(logger, nowDate, monthData, approvalCount, askoffCount, params["date"]?.toString().orEmpty().ifBlank { LocalDate.now().toString() })
    }
    val data = monthData.value
    // Attendance days and average hours opt out of the positive-value highlight. Each count row
    // shows "待审批" when its matching approval count is above zero. The late row starts a new group
    // with a gap, and the last row has no divider.
    val rows = listOf(
        CollectStatRow("出勤天数", data.clock, "天", "出勤天数", highlightPositive = false),
        CollectStatRow("平均工时", data.hour, "小时", "平均工时", highlightPositive = false),
        CollectStatRow("迟到", data.late, "次", "迟到", showApproval = data.approval.late > 0, topGap = true),
        CollectStatRow("早退", data.leave, "次", "早退", showApproval = data.approval.leave > 0),
        CollectStatRow("缺卡", data.miss, "次", "缺卡", showApproval = data.approval.miss > 0),
        CollectStatRow("旷工", data.absent, "天", "旷工", showApproval = data.approval.absent > 0),
        CollectStatRow("请假", data.askoff, "天", "请假"),
        CollectStatRow("外勤", data.out, "次", "外勤", showApproval = data.approval.out > 0, showDivider = false),
    )
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(title = "考勤汇总", onBackClick = onBack)
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_FFFFFF)),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(symbol = "\ueab4", iconSize = 14f, modifier = Modifier.padding(horizontal = 20.dp).clickable {
                        // shiftMonth moves to the first day of the previous month, and getData
                        // loads it.
                        scope.launch { getData(logger, nowDate, monthData, approvalCount, askoffCount, shiftMonth(nowDate.value.fullDate, -1)) }
                    })
                    Text(
                        text = nowDate.value.fullDate.take(7),
                        modifier = Modifier.clickable {
                            // The picker opens on the shown year-month; the confirmed label, cut
                            // to seven characters, is loaded through LoadCollectDataAction.
                            controller.open(DatePickerOptions(mode = DatePickerMode.YEAR_MONTH, value = nowDate.value.fullDate.take(7), onConfirm = { result ->
                                scope.launch { LoadCollectDataAction(result.label.take(7), logger, nowDate, monthData, approvalCount, askoffCount)() }
                            }))
                        },
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Icon(symbol = "\ueac3", iconSize = 14f, modifier = Modifier.padding(horizontal = 20.dp).clickable {
                        scope.launch { getData(logger, nowDate, monthData, approvalCount, askoffCount, shiftMonth(nowDate.value.fullDate, 1)) }
                    })
                }
                // Each value is formatted by count and followed by its unit, so 3.0 with unit "天"
                // shows "3天".
                rows.forEach { row ->
                    CollectRow(row.label, "${count(row.value)}${row.unit}", row.highlightPositive && row.value > 0, row.showApproval, row.topGap, row.showDivider) {
                        onNavigate(ROUTE_DETAILS, mapOf("date" to nowDate.value.fullDate, "type" to row.typeName, "title" to row.label))
                    }
                }
                // The approval count turns red when above zero, and the row starts a new group
                // with a gap.
                CollectRow("打卡审批", "${approvalCount.value}", approvalCount.value > 0, false, true, true) {
                    onNavigate("pages/book/attendance/collect/approval/approval", mapOf("date" to nowDate.value.fullDate))
                }
                CollectRow("请假审批", "${askoffCount.value}", askoffCount.value > 0, false, false, true) {
                    onNavigate("pages/book/attendance/collect/askoff/askoff", mapOf("date" to nowDate.value.fullDate))
                }
                // This row has no value, no highlight and no divider.
                CollectRow("成员统计", "", false, false, false, false) {
                    onNavigate("pages/book/attendance/collect/member/member", mapOf("date" to nowDate.value.fullDate))
                }
            }
        }
        // Placed after the column inside the Box, so the picker draws above the page.
        LabelDatePicker(controller)
    }
}

@Composable
private fun CollectRow(label: String, value: String, highlight: Boolean, showApproval: Boolean, topGap: Boolean, showDivider: Boolean, onClick: () -> Unit) {
    // The gap padding comes before the background, so the page's gray shows through above a
    // grouped row.
    Column(modifier = Modifier.padding(top = if (topGap) 5.dp else 0.dp).background(colorResource(R.color.color_FFFFFF))) {
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp).clickable(onClick = onClick).padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(15f).sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (showApproval) {
                    Text("待审批", modifier = Modifier.padding(end = 10.dp), color = colorResource(R.color.color_C40000), fontSize = getDisplayService().getFontSize(12f).sp)
                }
                Text(value, color = colorResource(if (highlight) R.color.color_C40000 else R.color.color_8B8B8B), fontSize = getDisplayService().getFontSize(14f).sp)
                Icon(symbol = "\ueac3", iconSize = 12f, modifier = Modifier.padding(start = 5.dp))
            }
        }
        // The divider is inset 15dp to line up with the row's text.
        if (showDivider) HorizontalDivider(modifier = Modifier.padding(start = 15.dp), thickness = 0.5.dp, color = colorResource(R.color.color_F0F0F0))
    }
}

// Loads the book's statistics of the month of date, then the counts of pending clock and leave approvals.
internal suspend fun getData(
    logger: Logger,
    nowDate: MutableState<CollectCalendarDateInfo>,
    monthData: MutableState<CollectMonthData>,
    approvalCount: MutableState<Int>,
    askoffCount: MutableState<Int>,
    date: String
) {
    // A blank or malformed date falls back to today.
    val day = runCatching { LocalDate.parse(date) }.getOrElse { LocalDate.now() }
    // dayOfWeek values 1..7 for Monday..Sunday become 1..6 and 0, so Sunday is 0. Month and day
    // are zero-padded to two digits.
    nowDate.value = CollectCalendarDateInfo(day.toString(), day.year, "%02d".format(day.monthValue), "%02d".format(day.dayOfMonth), day.dayOfWeek.value % 7)
    // Clears the previous month's figures before the request, so they are not shown while loading
    // or after a failure.
    monthData.value = CollectMonthData(date = day.toString().take(7))
    try {
        // Statistics are requested by "yyyy-MM", the first seven characters of the ISO date.
        val data = withContext(Dispatchers.IO) { attendanceService.getStatisticsData(day.toString().take(7)) }
        // A late answer for a month no longer shown is not written over the current one.
        if (data != null && nowDate.value.fullDate == day.toString()) {
            // A missing approval map gives zero for every approval count.
            val approval = data["approval"] as? Map<*, *> ?: emptyMap<String, Any?>()
            monthData.value = CollectMonthData(
                date = day.toString().take(7),
                clock = data["clock"].toDouble0(),
                hour = data["hour"].toDouble0(),
                late = data["late"].toDouble0(),
                leave = data["leave"].toDouble0(),
                miss = data["miss"].toDouble0(),
                absent = data["absent"].toDouble0(),
                askoff = data["askoff"].toDouble0(),
                out = data["out"].toDouble0(),
                approval = CollectApprovalData(
                    approval["late"].toDouble0(), approval["leave"].toDouble0(), approval["miss"].toDouble0(),
                    approval["absent"].toDouble0(), approval["out"].toDouble0()
                )
            )
        }
        // The approval counts are fetched whether or not the statistics were applied. An exception
        // in any of the three requests skips the rest, and it is logged under the statistics
        // message.
        val params = mapOf("userId" to userService.user.userId, "bookId" to bookManagerService.book.bookId)
        // Reads the "data" field as a number; a missing or non-numeric value gives 0.
        approvalCount.value = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("attendance/get/approvalCount", params) }["data"].toDouble0().toInt()
        askoffCount.value = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>("attendance/get/approvalCount2", params) }["data"].toDouble0().toInt()
    } catch (e: Exception) {
        logger.error("[AttendanceCollect] attendance/get/statisticsData error", e.message.orEmpty())
    }
}

/**
 * The day is set to 1 before shifting, so March 31 shifted by -1 gives February 1, and December
 * shifted by +1 gives January of the next year.
 */
private fun shiftMonth(date: String, months: Long): String =
    (runCatching { LocalDate.parse(date) }.getOrElse { LocalDate.now() }).withDayOfMonth(1).plusMonths(months).toString()

/**
 * Whole values drop the decimal, so 3.0 gives "3" while 7.5 stays "7.5".
 */
private fun count(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * A Number converts directly, text such as "2.5" is parsed, and null or unparsable text gives 0.0.
 */
private fun Any?.toDouble0(): Double = when (this) {
    is Number -> toDouble()
    else -> this?.toString()?.toDoubleOrNull() ?: 0.0
}
