/*
 * Shows every member's attendance counts for one month, with arrows to step between months, a
 * picker to choose one, and rows that open a member's own statistics. The page keeps the date, the
 * "yyyy-MM" label and the list in remembered states, and getData fills all three. getData parses
 * the date, sets the shown month, fetches that month's data on the IO dispatcher and maps each
 * record into a CollectMemberStatisticItem. Loads start from a LaunchedEffect on params, from the
 * arrows through shiftMonth, and from the picker through loadPickedMonth. A load whose month is no
 * longer shown when it ends leaves the list alone.
 */
package cn.valrorio.book.pages.book.attendance.collect.member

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import cn.valrorio.book.services.asRecordList
import cn.valrorio.book.services.attendanceService
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate

/**
 * Route of the single-member statistics page that every row opens.
 */
private const val ROUTE_MY_COLLECT = "pages/book/attendance/collect/my_collect/my_collect"

/*
 * Every member's statistics for a month, with a month switcher and picker; a member opens their
 * own statistics.
 */
@Composable
fun BookAttendanceCollectMemberMemberPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Logger tag for the errors that getData reports.
    val logger = remember { Logger("AttendanceCollectMember") }
    val scope = rememberCoroutineScope()
    val controller = remember { DatePickerController() }
    // Full date now shown; the arrow icons shift from its fullDate.
    val nowDate = remember { mutableStateOf(MemberCalendarDateInfo()) }
    // The "yyyy-MM" label; getData compares it with its own month to detect stale results.
    val monthDate = remember { mutableStateOf("") }
    val list = remember { mutableStateOf<List<CollectMemberStatisticItem>>(emptyList()) }

    // Runs again whenever params change; a blank or missing "date" param starts from today.
    LaunchedEffect(params) {
        getData(logger, nowDate, monthDate, list, params["date"]?.toString().orEmpty().ifBlank { LocalDate.now().toString() })
    }
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(title = "成员考勤统计", onBackClick = onBack)
            Row(
                modifier = Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_FFFFFF)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Moves back one month by handing shiftMonth's first-of-month date to getData.
                Icon(symbol = "\ueab4", iconSize = 14f, modifier = Modifier.padding(horizontal = 20.dp).clickable {
                    scope.launch { getData(logger, nowDate, monthDate, list, shiftMonth(nowDate.value.fullDate, -1)) }
                })
                Text(
                    text = monthDate.value,
                    modifier = Modifier.clickable {
                        // The picker opens on the month now shown; take(7) keeps the year-month
                        // part of the picked label.
                        controller.open(DatePickerOptions(mode = DatePickerMode.YEAR_MONTH, value = monthDate.value, onConfirm = { result ->
                            scope.launch { loadPickedMonth(result.label.take(7), logger, nowDate, monthDate, list) }
                        }))
                    },
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold
                )
                // Moves forward one month, the same way as the back icon with an offset of +1.
                Icon(symbol = "\ueac3", iconSize = 14f, modifier = Modifier.padding(horizontal = 20.dp).clickable {
                    scope.launch { getData(logger, nowDate, monthDate, list, shiftMonth(nowDate.value.fullDate, 1)) }
                })
            }
            // weight(1f) makes the list take the height left under the nav bar and the month row.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                items(list.value) { item ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 5.dp)
                            .background(colorResource(R.color.color_FFFFFF))
                            .clickable {
                                // Sends the member as a nested "target" map together with the
                                // shown month as "date".
                                onNavigate(
                                    ROUTE_MY_COLLECT,
                                    mapOf("target" to mapOf("userId" to item.userId, "name" to item.name, "portrait" to item.portraitUrl), "date" to monthDate.value)
                                )
                            }
                            .padding(15.dp)
                    ) {
                        Text(item.name, color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
                        // Each count goes through count, so 2.0 shows as "2"; the pending-approval
                        // count has no unit word.
                        Text(
                            text = "迟到${count(item.late)}次 早退${count(item.leave)}次 缺卡${count(item.miss)}次 旷工${count(item.absent)}天 " +
                                "请假${count(item.askoff)}天 外勤${count(item.out)}次 待审批${count(item.approval)}",
                            modifier = Modifier.padding(top = 5.dp),
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = getDisplayService().getFontSize(13f).sp
                        )
                    }
                }
            }
        }
        // Placed last in the Box so it draws over the page when controller.open is called.
        LabelDatePicker(controller)
    }
}

// Loads every member's statistics for the month of strDate.
internal suspend fun getData(
    logger: Logger,
    nowDate: MutableState<MemberCalendarDateInfo>,
    monthDate: MutableState<String>,
    list: MutableState<List<CollectMemberStatisticItem>>,
    strDate: String
) {
    // An unparseable strDate falls back to today.
    val day = runCatching { LocalDate.parse(strDate) }.getOrElse { LocalDate.now() }
    // The last argument maps Sunday to 0 and Monday to Saturday to 1 to 6, because dayOfWeek.value
    // is 1 to 7 with Sunday as 7.
    nowDate.value = MemberCalendarDateInfo(day.toString(), day.year, "%02d".format(day.monthValue), "%02d".format(day.dayOfMonth), day.dayOfWeek.value % 7)
    // The first seven characters of the ISO date give the year-month label.
    monthDate.value = day.toString().take(7)
    try {
        // A failed request gives null data, which empties the list of the month now shown.
        val data = withContext(Dispatchers.IO) { attendanceService.getStatisticsData(monthDate.value) }
        // If another load changed the shown month while this request ran, the response is dropped.
        if (monthDate.value != day.toString().take(7)) return
        list.value = asRecordList(data?.get("list")).map {
            CollectMemberStatisticItem(
                userId = it.doubleOf("userId").toLong(),
                name = it["name"]?.toString().orEmpty(),
                portraitUrl = it["portrait"]?.toString().orEmpty().ifBlank { CollectMemberStatisticItem().portraitUrl },
                late = it.doubleOf("late"),
                leave = it.doubleOf("leave"),
                miss = it.doubleOf("miss"),
                absent = it.doubleOf("absent"),
                askoff = it.doubleOf("askoff"),
                out = it.doubleOf("out"),
                approval = it.doubleOf("approval")
            )
        }
    } catch (e: Exception) {
        // The error is logged; the list is emptied only when this call's month is still the one
        // shown.
        logger.error("[AttendanceCollectMember] attendance/get/statisticsData error", e.message.orEmpty())
        if (monthDate.value == day.toString().take(7)) list.value = emptyList()
    }
}

/**
 * Pins the date to day 1 before adding months, so every result is the first of a month and
 * repeated steps never land on a shortened day.
 */
private fun shiftMonth(date: String, months: Long): String =
    (runCatching { LocalDate.parse(date) }.getOrElse { LocalDate.now() }).withDayOfMonth(1).plusMonths(months).toString()

/**
 * Whole values print without decimals, for example 4.0 as "4"; fractional values print as they
 * are, for example 1.5.
 */
private fun count(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * A Number converts directly and other values are parsed from their text; null or unparseable text
 * gives 0.0.
 */
private fun Map<String, Any?>.doubleOf(key: String): Double = when (val value = this[key]) {
    is Number -> value.toDouble()
    else -> value?.toString()?.toDoubleOrNull() ?: 0.0
}
