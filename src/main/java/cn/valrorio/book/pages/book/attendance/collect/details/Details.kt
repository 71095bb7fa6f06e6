/*
 * Shows, for one month, a list of members with their attendance counts for the statistic type
 * passed in params, and lets the user step to another month or pick one. The page keeps the date,
 * the month label and the list in remembered states and passes them to getData. getData parses the
 * date, updates the shown month, then fetches and maps the records off the main thread. Loads
 * start from a LaunchedEffect on params, from the two arrow icons through shiftMonth, and from the
 * month picker through loadPickedMonth. Loads can overlap, so getData writes the list only if the
 * shown month still matches the one it asked for. Tapping a row opens that member's own statistics
 * for the shown month.
 */
package cn.valrorio.book.pages.book.attendance.collect.details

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
 * Members' statistics of one type (late, miss, out...) for a month, with a month switcher and
 * picker; a member opens their own statistics.
 */
@Composable
fun BookAttendanceCollectDetailsDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AttendanceCollectDetails") }
    val scope = rememberCoroutineScope()
    val controller = remember { DatePickerController() }
    // Keyed on params, so a new params map re-reads the "type" entry; a missing entry gives an
    // empty type name.
    val typeName = remember(params) { mutableStateOf(params["type"]?.toString().orEmpty()) }
    // Holds the full date now shown; the arrow icons shift from its fullDate.
    val nowDate = remember { mutableStateOf(DetailsCalendarDateInfo()) }
    // The "yyyy-MM" label under the nav bar; getData also reads it to decide whether a finished
    // load is still current.
    val monthDate = remember { mutableStateOf("") }
    val list = remember { mutableStateOf<List<AttendanceStatisticsDetailItem>>(emptyList()) }

    // Runs again whenever params change; a missing or blank "date" param starts from today.
    LaunchedEffect(params) {
        getData(logger, typeName, nowDate, monthDate, list, params["date"]?.toString().orEmpty().ifBlank { LocalDate.now().toString() })
    }
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize()) {
            // A blank or missing "title" param falls back to the default title.
            NavBar(title = params["title"]?.toString().orEmpty().ifBlank { "考勤统计" }, onBackClick = onBack)
            Row(
                modifier = Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_FFFFFF)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Moves back one month by passing shiftMonth's result to getData as a new full
                // date.
                Icon(symbol = "\ueab4", iconSize = 14f, modifier = Modifier.padding(horizontal = 20.dp).clickable {
                    scope.launch { getData(logger, typeName, nowDate, monthDate, list, shiftMonth(nowDate.value.fullDate, -1)) }
                })
                Text(
                    text = monthDate.value,
                    modifier = Modifier.clickable {
                        // The picker opens on the month now shown; take(7) keeps only the
                        // year-month part of the picked label.
                        controller.open(DatePickerOptions(mode = DatePickerMode.YEAR_MONTH, value = monthDate.value, onConfirm = { result ->
                            scope.launch { loadPickedMonth(result.label.take(7), logger, typeName, nowDate, monthDate, list) }
                        }))
                    },
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold
                )
                // Moves forward one month, the same way as the back icon with an offset of +1.
                Icon(symbol = "\ueac3", iconSize = 14f, modifier = Modifier.padding(horizontal = 20.dp).clickable {
                    scope.launch { getData(logger, typeName, nowDate, monthDate, list, shiftMonth(nowDate.value.fullDate, 1)) }
                })
            }
            // weight(1f) lets the list fill the height left under the nav bar and the month row.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                items(list.value) { item ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 5.dp)
                            .background(colorResource(R.color.color_FFFFFF))
                            .clickable {
                                // Passes the member as a nested "target" map and the shown
                                // "yyyy-MM" month as "date".
                                onNavigate(
                                    ROUTE_MY_COLLECT,
                                    mapOf("target" to mapOf("userId" to item.userId, "name" to item.name, "portrait" to item.portraitUrl), "date" to monthDate.value)
                                )
                            }
                            .padding(15.dp)
                    ) {
                        Text(item.name, color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
                        // Each value goes through count, so whole numbers show without a trailing
                        // ".0".
                        Text(
                            text = "出勤${count(item.clockDays)}天 迟到${count(item.lateCount)}次 早退${count(item.leaveCount)}次 缺卡${count(item.missCount)}次 " +
                                "旷工${count(item.absentCount)}天 外勤${count(item.outCount)}次 请假${count(item.askoffs)}天 平均工时${count(item.perHours)}小时",
                            modifier = Modifier.padding(top = 5.dp),
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = getDisplayService().getFontSize(13f).sp
                        )
                    }
                }
            }
        }
        // Placed last in the Box so it draws over the page; controller.open makes it show.
        LabelDatePicker(controller)
    }
}

// Loads the members' statistics of the type for the month of strDate.
internal suspend fun getData(
    logger: Logger,
    typeName: MutableState<String>,
    nowDate: MutableState<DetailsCalendarDateInfo>,
    monthDate: MutableState<String>,
    list: MutableState<List<AttendanceStatisticsDetailItem>>,
    strDate: String
) {
    // An unparseable strDate falls back to today instead of failing the load.
    val day = runCatching { LocalDate.parse(strDate) }.getOrElse { LocalDate.now() }
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so % 7 maps Sunday to 0 and leaves
    // Monday to Saturday as 1 to 6.
    nowDate.value = DetailsCalendarDateInfo(day.toString(), day.year, "%02d".format(day.monthValue), "%02d".format(day.dayOfMonth), day.dayOfWeek.value % 7)
    // ISO dates print as yyyy-MM-dd, so the first seven characters are the year-month label.
    monthDate.value = day.toString().take(7)
    // Keeps the month this call asked for, so a later call that changes monthDate marks this
    // result as stale.
    val month = monthDate.value
    try {
        // The request runs on the IO dispatcher; in each record, missing or non-numeric fields
        // become 0.0 through doubleOf.
        val result = withContext(Dispatchers.IO) { attendanceService.getStatisticsDetails(month, typeName.value) }.map {
            AttendanceStatisticsDetailItem(
                id = it.doubleOf("id").toLong(),
                userId = it.doubleOf("userId").toLong(),
                portraitUrl = it["portrait"]?.toString().orEmpty(),
                name = it["name"]?.toString().orEmpty(),
                clockDays = it.doubleOf("clockDays"),
                lateCount = it.doubleOf("lateCount"),
                leaveCount = it.doubleOf("leaveCount"),
                missCount = it.doubleOf("missCount"),
                absentCount = it.doubleOf("absentCount"),
                outCount = it.doubleOf("outCount"),
                perHours = it.doubleOf("perHours"),
                askoffs = it.doubleOf("askoffs"),
                approval = it.doubleOf("approval")
            )
        }
        // Drops the result if the user switched months while the request was running.
        if (monthDate.value == month) list.value = result
    } catch (e: Exception) {
        // A failure is logged, and the list is cleared only if this call's month is still the one
        // shown.
        logger.error("[AttendanceCollectDetails] attendance/get/statisticsDetails error", e.message.orEmpty())
        if (monthDate.value == month) list.value = emptyList()
    }
}

/**
 * Moves to day 1 before shifting, so the result is always the first of the target month; for
 * example, day 31 of one month plus 1 gives day 1 of the next month.
 */
private fun shiftMonth(date: String, months: Long): String =
    (runCatching { LocalDate.parse(date) }.getOrElse { LocalDate.now() }).withDayOfMonth(1).plusMonths(months).toString()

/**
 * Whole values lose the decimal part, for example 3.0 becomes "3", while 7.5 stays "7.5".
 */
private fun count(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * Numbers convert directly and other values are parsed from their text, so "2.5" gives 2.5, while
 * null or "abc" gives 0.0.
 */
private fun Map<String, Any?>.doubleOf(key: String): Double = when (val value = this[key]) {
    is Number -> value.toDouble()
    else -> value?.toString()?.toDoubleOrNull() ?: 0.0
}
