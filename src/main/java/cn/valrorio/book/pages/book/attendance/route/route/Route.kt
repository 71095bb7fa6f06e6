/*
 * Shows a scrollable list of one day's check-in route records and lets the user change the day
 * with a date picker. The page reads a date and an optional targetId from its params, or from a
 * map nested under "param". It posts them, with the current user and book ids, to the
 * route-records endpoint and turns the loosely typed reply into RouteAttendanceItem values through
 * the asMap, asList and as* helpers. The selected date, target id and list sit in remembered state
 * that both the launch effect and the picker callback feed into getData, which drops replies for a
 * date that is no longer selected. Tapping a row sends that record's raw map to the details route.
 */
package cn.valrorio.book.pages.book.attendance.route.route

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The posted body carries userId, bookId, targetId and the date after normalizeRouteDate.
 */
private const val API_ROUTE_RECORDS = "attendance/get/routeRecords"
/**
 * Passed to onNavigate with the tapped record's raw map as its params.
 */
private const val ROUTE_DETAILS = "pages/book/attendance/route/details/details"

/**
 * Each of these four wrappers passes all of its arguments unchanged to
 * BookAttendanceRouteRouteRoutePage, so behaviour changes belong there.
 */
@Composable
fun Route(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) { BookAttendanceRouteRouteRoutePage(params, modifier, onBack, onNavigate) }
@Composable
fun RoutePage(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) { BookAttendanceRouteRouteRoutePage(params, modifier, onBack, onNavigate) }
@Composable
fun AttendanceRouteRouteRoutePage(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) { BookAttendanceRouteRouteRoutePage(params, modifier, onBack, onNavigate) }
@Composable
fun CashbookAttendanceRouteRouteRoutePageBuilder(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) { BookAttendanceRouteRouteRoutePage(params, modifier, onBack, onNavigate) }

@Composable
fun BookAttendanceRouteRouteRoutePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("AttendanceRouteList") }
    val scope = rememberCoroutineScope()
    val datePickerController = remember { DatePickerController() }
    // rememberUpdatedState lets the effect and the row callbacks call the newest onBack and
    // onNavigate without restarting the effect when the caller passes new lambdas.
    val latestOnBack by rememberUpdatedState(onBack)
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    // Stays empty until the effect has read a valid date; the selector shows this text as it is.
    val selectedDate = remember { mutableStateOf("") }
    // Stays 0 when params carry no usable targetId, because asLong falls back to 0, and that 0 is
    // still sent to the server.
    val targetId = remember { mutableLongStateOf(0L) }
    // The list is always replaced with a new one, never changed in place, so each assignment
    // triggers recomposition.
    val routeList = remember { mutableStateOf(emptyList<RouteAttendanceItem>()) }

    // Runs again whenever the params map changes; the coroutine is cancelled if the page leaves
    // composition.
    LaunchedEffect(params) {
        // The nested "param" value may be a map, a JSONObject or a JSON string; if it yields no
        // map, the top-level params are read directly.
        val pageParams = asMap(params["param"]) ?: params
        val date = normalizeRouteDate(asString(pageParams["date"]))
        // A missing or blank date shows a toast and leaves through onBack; the return keeps the
        // fetch from running.
        if (date.isBlank()) { Uni.showToast("参数错误"); latestOnBack(); return@LaunchedEffect }
        selectedDate.value = date
        // Must be set before getData, which reads the target id from state rather than from an
        // argument.
        targetId.longValue = asLong(pageParams["targetId"])
        // The date passed equals the one just stored, so getData's stale-reply check lets the
        // result through.
        getData(logger, selectedDate, routeList, targetId, date)
    }

    // The outer Box lets LabelDatePicker draw over the whole column when it opens.
    Box(
        modifier = modifier.customKeyboardPan().fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            NavBar(title = "行程记录", onBackClick = latestOnBack)
            // The picker opens preset to the shown date; confirming a choice reloads the list.
            RouteDateSelector(date = selectedDate.value, onClick = { openDatePicker(datePickerController, selectedDate, scope, logger, routeList, targetId) })
            // weight(1f) gives the remaining height to this column, so only the records scroll
            // while the nav bar and date selector stay fixed.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).background(colorResource(R.color.color_F0F0F0)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The empty message also shows while the first request runs and after a failed or
                // non-200 reply, since those leave the list empty.
                if (routeList.value.isEmpty()) {
                    Spacer(modifier = Modifier.height(200.dp))
                    Box(modifier = Modifier.fillMaxWidth().height(50.dp), contentAlignment = Alignment.Center) {
                        Text(text = "暂无行程记录", color = colorResource(R.color.color_A9A9A9), fontSize = displayService.getFontSize(15f).sp)
                    }
                } else {
                    // The index is passed so the place labels are numbered from 1.
                    routeList.value.forEachIndexed { index, item ->
                        RouteRecordRow(index, item, onClick = { openDetails(latestOnNavigate, logger, item) })
                    }
                }
            }
        }
        // Placed last in the Box so it is drawn above the page content.
        LabelDatePicker(datePickerController)
    }
}

/**
 * s defaults to the state's date, but both callers pass the date they have just stored; a user or
 * book id of 0 or less, or a date that normalises to blank, clears the list without any request.
 */
private suspend fun getData(logger: Logger, date: MutableState<String>, list: MutableState<List<RouteAttendanceItem>>, targetId: MutableLongState, s: String = date.value) {
    val userId = userService.getUser().userId
    val bookId = bookService.getBookId()
    val normalizedDate = normalizeRouteDate(s)
    if (userId <= 0L || bookId <= 0L || normalizedDate.isBlank()) { list.value = emptyList(); return }
    try {
        // The request runs on the IO dispatcher; withContext returns to the caller's dispatcher
        // before any state is written.
        val body = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(API_ROUTE_RECORDS, mapOf("userId" to userId, "bookId" to bookId, "targetId" to targetId.longValue, "date" to normalizedDate))
        }
        // If the user picked another date while this request ran, the reply is dropped, so an
        // older day's records cannot overwrite the newer selection; earlier requests are not
        // cancelled, only ignored.
        if (date.value != normalizedDate) return
        // Any code other than 200 gives an empty list; one extra "data" wrapper inside data is
        // removed before parsing.
        list.value = if (responseCode(body) == 200) parseRouteList(unwrapRouteData(body["data"])) else emptyList()
    } catch (error: Exception) {
        // The failure is logged, and the list is cleared only if its date is still the selected
        // one, following the same rule as the success path.
        logger.error("[AttendanceRouteList] attendance/get/routeRecords error", error.message ?: "")
        if (date.value == normalizedDate) list.value = emptyList()
    }
}

/**
 * A label that normalises to blank is ignored, leaving both the date and the list unchanged; the
 * date is stored before the launch so the fetch's stale check treats it as current.
 */
private fun onPickConfirm(scope: CoroutineScope, date: MutableState<String>, logger: Logger, list: MutableState<List<RouteAttendanceItem>>, targetId: MutableLongState, result: PickerResult) { val normalized = normalizePickerDate(result.label); if (normalized.isBlank()) return; date.value = normalized; scope.launch { getData(logger, date, list, targetId, normalized) } }
/**
 * The picker's end is the last day of the current year, its order is newest first, and a blank
 * selected date falls back to today.
 */
private fun openDatePicker(controller: DatePickerController, date: MutableState<String>, scope: CoroutineScope, logger: Logger, list: MutableState<List<RouteAttendanceItem>>, targetId: MutableLongState) { val year = java.time.LocalDate.now().year; controller.open(DatePickerOptions(mode = DatePickerMode.YEAR_MONTH_DAY, value = date.value.ifBlank { currentDateText() }, start = "1970-01-01", end = "${year}-12-31", sortOrder = DatePickerSortOrder.DESC, onConfirm = { result -> onPickConfirm(scope, date, logger, list, targetId, result) })) }
/**
 * Exceptions thrown by the navigation callback are caught, so a tap logs and shows a toast instead
 * of crashing the page.
 */
private fun openDetails(onNavigate: (String, Map<String, Any?>) -> Unit, logger: Logger, item: RouteAttendanceItem) { try { onNavigate(ROUTE_DETAILS, item.raw) } catch (error: Throwable) { logger.error("[AttendanceRouteList] open route details error", error.message ?: ""); Uni.showToast("打开失败") } }

/**
 * A white, tappable 50dp row with a label on the left and the bold date plus an icon on the right,
 * followed by a 5dp strip in the page background colour.
 */
@Composable
private fun RouteDateSelector(date: String, onClick: () -> Unit) { Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).clickable(onClick = onClick)) { Row(modifier = Modifier.fillMaxWidth().height(50.dp).padding(start = 15.dp, end = 15.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text(text = "选择日期", color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp); Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { Text(text = date, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(16f).sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 5.dp)); Icon("\uEAB5", 13f, colorResource(R.color.color_000000)) } }; Box(modifier = Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0))) } }
/**
 * Each row shows the numbered place label with formatRouteAddress's text, then the time, with an
 * icon at the right; the whole row is clickable.
 */
@Composable
private fun RouteRecordRow(index: Int, item: RouteAttendanceItem, onClick: () -> Unit) { Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).clickable(onClick = onClick)) { HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_F0F0F0)); Row(modifier = Modifier.fillMaxWidth().padding(top = 15.dp, bottom = 15.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { RouteRecordInfoRow("打卡地点${index + 1}", formatRouteAddress(item.location)); RouteRecordInfoRow("打卡时间", item.time, modifier = Modifier.padding(top = 2.5.dp)) }; Icon("\uEAC3", 13f, colorResource(R.color.color_A9A9A9), modifier = Modifier.padding(end = 15.dp)) } } }
/**
 * The fixed 90dp label column keeps values aligned from row to row; the value takes the remaining
 * width and can wrap.
 */
@Composable
private fun RouteRecordInfoRow(label: String, value: String, modifier: Modifier = Modifier) { Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text(text = label, color = colorResource(R.color.color_A9A9A9), fontSize = displayService.getFontSize(14f).sp, modifier = Modifier.width(90.dp).padding(start = 15.dp)); Row(modifier = Modifier.weight(1f).padding(start = 7.5.dp, end = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text(text = value, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp, lineHeight = displayService.getFontSize(17f).sp, textAlign = TextAlign.Start) } } }
/**
 * Accepts either a list or a map holding a "list" field; entries that are not maps, or are empty,
 * are skipped, but the index still counts them, so for [{}, {"time":…}] with no ids the kept item
 * gets id 2.
 */
private fun parseRouteList(value: Any?): List<RouteAttendanceItem> { val listValue = asList(value).ifEmpty { asList(asMap(value)?.get("list")) }; val result = mutableListOf<RouteAttendanceItem>(); listValue.forEachIndexed { index, item -> val map = asMap(item) ?: emptyMap(); if (map.isNotEmpty()) result.add(toRouteAttendanceItem(map, index)) }; return result }
// Items without a positive id get their 1-based position as id
private fun toRouteAttendanceItem(map: Map<String, Any?>, index: Int): RouteAttendanceItem { val rawMap = if (asLong(map["id"]) > 0L) map else map + mapOf("id" to (index + 1)); return RouteAttendanceItem(id = asLong(rawMap["id"]), location = toRouteAttendanceLocation(rawMap["location"]), time = asString(rawMap["time"]), img = asString(rawMap["img"]), remarks = asString(rawMap["remarks"]), status = asString(rawMap["status"]), raw = rawMap) }
/**
 * Missing or non-numeric coordinates become 0.0; both longitude/latitude and lng/lat are kept
 * exactly as given, and neither pair is preferred over the other.
 */
private fun toRouteAttendanceLocation(value: Any?): RouteAttendanceLocation { val map = asMap(value) ?: emptyMap(); return RouteAttendanceLocation(address = asString(map["address"]), title = asString(map["title"]), tianditu = asMap(map["tianditu"]) ?: emptyMap(), longitude = asDouble(map["longitude"], 0.0), latitude = asDouble(map["latitude"], 0.0), lng = asDouble(map["lng"], 0.0), lat = asDouble(map["lat"], 0.0)) }
/**
 * Removes one level only: a non-empty map with a "data" key yields that value, and anything else
 * is returned unchanged.
 */
private fun unwrapRouteData(value: Any?): Any? { val map = asMap(value); return if (map?.isNotEmpty() == true && map.containsKey("data")) map["data"] else value }
/**
 * When the second dash-separated part is blank, only the first part is kept, so "12-" splits into
 * ["12", ""] and gives "12"; any other label goes through normalizeRouteDate.
 */
private fun normalizePickerDate(text: String): String { val parts = text.split("-"); return if (parts.size >= 2 && parts[1].trim().isEmpty()) parts[0].trim() else normalizeRouteDate(text) }
/**
 * Pads month and day to two digits when the first three dash parts are positive integers, so
 * "12-3-5" gives "12-03-05" and any parts after the third are dropped; other text comes back
 * trimmed but otherwise unchanged, so it still counts as a non-blank date.
 */
private fun normalizeRouteDate(text: String): String { val trimmed = text.trim(); if (trimmed.isEmpty()) return ""; val parts = trimmed.split("-"); if (parts.size >= 3) { val year = parts[0].toIntOrNull(); val month = parts[1].toIntOrNull(); val day = parts[2].toIntOrNull(); if (year != null && month != null && day != null && year > 0 && month > 0 && day > 0) return "$year-${pad2(month)}-${pad2(day)}" }; return trimmed }
/**
 * Uses the device's default time zone and the same padded layout that normalizeRouteDate produces.
 */
private fun currentDateText(): String { val date = java.time.LocalDate.now(); return "${date.year}-${pad2(date.monthValue)}-${pad2(date.dayOfMonth)}" }
/**
 * Only adds zeros on the left; values that already have two or more characters are returned as
 * they are.
 */
private fun pad2(value: Int): String = value.toString().padStart(2, '0')
// Moves the place title to the end of the address text
private fun formatRouteAddress(location: RouteAttendanceLocation): String { val title = location.title.trim(); val address = location.address.trim(); if (title.isEmpty()) return address; return address.replace(title, "") + title }

/**
 * Keys are converted with toString, and nested JSON objects and arrays become maps and lists; a
 * string that does not parse as a JSON object gives null instead of throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to normalizeJsonValue(item) }
    is JSONObject -> toMapValue(value)
    is String -> value.trim().takeIf { it.isNotEmpty() }?.let { runCatching { toMapValue(JSONObject(it)) }.getOrNull() }
    else -> null
}

/**
 * Mirrors asMap for lists but never returns null: unparsable strings and other types give an empty
 * list.
 */
private fun asList(value: Any?): List<Any?> = when (value) {
    is List<*> -> value.map { normalizeJsonValue(it) }
    is JSONArray -> toListValue(value)
    is String -> value.trim().takeIf { it.isNotEmpty() }?.let { runCatching { toListValue(JSONArray(it)) }.getOrNull() } ?: emptyList()
    else -> emptyList()
}

/**
 * LinkedHashMap keeps keys in the order the JSONObject iterator returns them.
 */
private fun toMapValue(json: JSONObject): Map<String, Any?> { val result = LinkedHashMap<String, Any?>(); val keys = json.keys(); while (keys.hasNext()) { val key = keys.next(); result[key] = normalizeJsonValue(json.opt(key)) }; return result }
/**
 * opt(i) keeps index positions, so JSON nulls stay in the list as null entries.
 */
private fun toListValue(json: JSONArray): List<Any?> { val result = ArrayList<Any?>(); for (i in 0 until json.length()) result.add(normalizeJsonValue(json.opt(i))); return result }
/**
 * JSONObject.NULL becomes a real null, so the as* helpers return their defaults for it.
 */
private fun normalizeJsonValue(value: Any?): Any? { if (value == null || value == JSONObject.NULL) return null; return when (value) { is JSONObject -> toMapValue(value); is JSONArray -> toListValue(value); else -> value } }

// Prefers "status" and falls back to "code"
private fun responseCode(map: Map<String, Any?>): Int { val status = asInt(map["status"], Int.MIN_VALUE); if (status != Int.MIN_VALUE) return status; return asInt(map["code"]) }

/**
 * Maps, lists and null all give the default; numbers go through toString, so 5.0 comes out as
 * "5.0".
 */
private fun asString(value: Any?, defaultValue: String = ""): String = when (value) { is String -> value; is Number, is Boolean -> value.toString(); else -> defaultValue }
/**
 * Fractional numbers are truncated by toLong, while a string such as "3.5" fails toLongOrNull and
 * gives the default; true and false map to 1 and 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long = when (value) { is Number -> value.toLong(); is String -> value.toLongOrNull() ?: defaultValue; is Boolean -> if (value) 1L else 0L; else -> defaultValue }
/**
 * responseCode passes Int.MIN_VALUE as the default so it can tell a missing "status" apart from a
 * real value.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) { is Number -> value.toInt(); is String -> value.toIntOrNull() ?: defaultValue; is Boolean -> if (value) 1 else 0; else -> defaultValue }
/**
 * Numeric strings such as "116.4" parse directly; any other unparsable text falls back to the
 * default given by the caller.
 */
private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double = when (value) { is Number -> value.toDouble(); is String -> value.toDoubleOrNull() ?: defaultValue; is Boolean -> if (value) 1.0 else 0.0; else -> defaultValue }
