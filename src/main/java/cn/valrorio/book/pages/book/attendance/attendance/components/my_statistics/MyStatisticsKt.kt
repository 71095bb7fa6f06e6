/*
 * Fetches one user's attendance data for the current book and writes it into Compose state holders
 * that the caller owns. reload runs the loads one after another and clears every holder first when
 * the book has changed. onCalendarChange reloads a single day in a coroutine. check decides
 * whether the attendance features apply to the user and otherwise offers to call the book owner.
 * The remaining helpers turn server replies, whether plain maps, JSONObject/JSONArray or JSON
 * text, into plain maps, lists and typed values, and fall back to defaults instead of throwing.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.CalendarClockItem
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.State
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val ignoreEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }

private fun readLongState(state: MutableLongState): Long = state.longValue
private fun readGroups(state: MutableState<List<MyStatisticsGroupNode>>) = state.value
private fun readSetting(state: MutableState<MyStatisticsAttendanceSettingLite>) = state.value
private fun readClockItems(state: MutableState<List<CalendarClockItem>>) = state.value
private fun readMonthData(state: MutableState<MonthData>) = state.value
private fun readDayRecords(state: MutableState<DayRecords>) = state.value
private fun readString(state: MutableState<String>) = state.value
private suspend fun getGroups(
    logger: Logger,
    state: MutableState<List<MyStatisticsGroupNode>>
){
    // A missing user or book (id 0 or below) skips the request and leaves an empty group list.
    val userId = getUserService().user.userId
    val bookId = getBookManagerService().book.bookId
    if (userId <= 0L || bookId <= 0L) {
        setGroupNodes(state, emptyList())
        return
    }
    try {
        // The post runs on the IO dispatcher, but the state write below happens back on the
        // caller's context.
        val map: Map<String, Any?> = withContext(Dispatchers.IO) {
            getHttpManager().post("attendance/group/list", mapOf("userId" to userId, "bookId" to bookId))
        }
        // A non-200 code, a failed request and a missing user or book all end the same way, with
        // an empty list. Old groups are never kept.
        val list = if (map.responseCode() == 200) parseGroupList(map["data"].unwrapData()) else emptyList()
        setGroupNodes(state, list)
    } catch (error: Exception) {
        logger.error("[AttendanceMyStatistics] attendance/group/list error", error.message ?: "")
        setGroupNodes(state, emptyList())
    }
}

private suspend fun getAttendanceSetting(
    logger: Logger,
    state: MutableState<MyStatisticsAttendanceSettingLite>
) {
    val userId = getUserService().user.userId
    val bookId = getBookManagerService().book.bookId
    if (userId <= 0L || bookId <= 0L) {
        setAttendanceSetting(state, MyStatisticsAttendanceSettingLite())
        return
    }

    try {
        val map: Map<String, Any?> = withContext(Dispatchers.IO) {
            getHttpManager().post(
                "attendance/get/setting",
                mapOf("userId" to userId, "bookId" to bookId, "groupId" to 0L)
            )
        }
        // Unlike the group load, a non-200 reply or an exception leaves the previous setting in
        // place rather than resetting it.
        if (map.responseCode() != 200) return
        val data = map["data"].unwrapData().asMap() ?: emptyMap()
        // Use the nested "setting" map when it has entries, otherwise the data map itself
        val settingMap = (data["setting"].asMap() ?: emptyMap()).ifEmpty { data }
        // Example: data {"setting":{}, "status":"", "groupId":"5"} uses data itself, gives status
        // "关闭" and groupId 5.
        val status = settingMap.firstString("status").ifBlank { "关闭" }
        val groupId = settingMap.firstLong("groupId")
        setAttendanceSetting(state, MyStatisticsAttendanceSettingLite(status = status, groupId = groupId))
    } catch (error: Exception) {
        logger.error("[AttendanceMyStatistics] attendance/get/setting error", error.message ?: "")
    }
}
internal suspend fun getClockDates(
    logger: Logger,
    dayState: MutableState<DayRecords>,
    clockState: MutableState<List<CalendarClockItem>>,
    targetDate: String
) {
    val userId = getUserService().user.userId
    val bookId = getBookManagerService().book.bookId
    // A blank date is treated like a missing user or book: the clock list is cleared and no
    // request is sent.
    if (userId <= 0L || bookId <= 0L || targetDate.isBlank()) {
        setClockItems(clockState, emptyList())
        return
    }
    try {
        val map: Map<String, Any?> = withContext(Dispatchers.IO) {
            getHttpManager().post(
                "attendance/get/clockDates",
                mapOf("userId" to userId, "bookId" to bookId, "date" to targetDate)
            )
        }
        val list = if (map.responseCode() == 200) parseClockList(map["data"].unwrapData()) else emptyList()
        setClockItems(clockState, list)
    } catch (error: Exception) {
        logger.error("[AttendanceMyStatistics] attendance/get/clockDates error", error.message ?: "")
        setClockItems(clockState, emptyList())
    }
}

// Loads the statistics of the current book one step after another; the state is reset first when the book has changed.
// Unless silent, the loading cover shows from the first step (the day's load, the last, takes it down): shown only as the
// day's load began, it came after the tab had shown a while and took a tap meant for where the user had gone on to.
internal suspend fun reload(
    bookIdState: MutableLongState,
    groupsState: MutableState<List<MyStatisticsGroupNode>>,
    clocksState: MutableState<List<CalendarClockItem>>,
    attendanceSettingState: MutableState<MyStatisticsAttendanceSettingLite>,
    monthDataState: MutableState<MonthData>,
    dayRecordsState: MutableState<DayRecords>,
    monthEndTextState: MutableState<String>,
    logger: Logger,
    silent: Boolean = false,
) {
    val userId = userService.user.userId
    val bookId = bookManagerService.book.bookId
    // The check comes before the loading cover, so a missing user or book returns without showing
    // it.
    if (userId <= 0L || bookId <= 0L) return
    if (!silent) Uni.showLoading()

    // bookIdState remembers which book the holders belong to. Switching books wipes them so data
    // from the old book never mixes with the new one.
    if (bookIdState.longValue != bookId) {
        bookIdState.longValue = bookId

        groupsState.value = emptyList()
        clocksState.value = emptyList()
        attendanceSettingState.value = MyStatisticsAttendanceSettingLite()
        monthDataState.value = MonthData(currentMonthNumberText())
        dayRecordsState.value = createDefaultRecords().copy(date = currentDateText())

    }

    // The day's date falls back to today and is written back into the state, so the clock-date and
    // day loads below use the same date.
    val selectedDate = dayRecordsState.value.date.ifBlank { currentDateText() }.also {
        if (dayRecordsState.value.date.isBlank()) dayRecordsState.value = dayRecordsState.value.copy(date = it)
    }
    monthEndTextState.value = currentMonthEndText()

    // Each load suspends until it finishes, so these five requests run in sequence and not in
    // parallel.
    getGroups(logger, groupsState)
    getAttendanceSetting(logger, attendanceSettingState)
    getClockDates(logger, dayRecordsState, clocksState, selectedDate)
    getMonthData(logger, monthDataState)
    getDayData(logger, dayRecordsState, clocksState, silent = silent, date = selectedDate)
}

internal fun onCalendarChange(
    scope: CoroutineScope,
    dayRecordsState: MutableState<DayRecords>,
    logger: Logger,
    clocksState: MutableState<List<CalendarClockItem>>,
    targetDate: String,
) {
    // Surrounding spaces are dropped, and a blank date leaves both the state and the loaded day
    // untouched.
    val safeDate = targetDate.trim()
    if (safeDate.isBlank()) return
    // The selected date is stored before the load starts, so the calendar shows the new day at
    // once.
    dayRecordsState.value = dayRecordsState.value.copy(date = safeDate)

    scope.launch {
        getDayData(logger, dayRecordsState, clocksState, date = safeDate)
    }
}

private fun showAttendance(
    groupsState: MutableState<List<MyStatisticsGroupNode>>,
    attendanceSettingState: MutableState<MyStatisticsAttendanceSettingLite>,
): Boolean {
    // Any one of three grants is enough: the book role "管理员", being a manager of any loaded group,
    // or a setting with status "开启" and a positive groupId.
    if (bookManagerService.book.bookRole == "管理员") return true
    if (readGroups(groupsState).any { it.manager }) return true
    return readSetting(attendanceSettingState).status == "开启" && readSetting(attendanceSettingState).groupId > 0L
}

private fun contactAdmin(logger: Logger) {
    // A missing owner or phone becomes an empty string, which leads to the toast instead of a
    // call.
    val phone = bookManagerService.book.owner?.phone.orEmpty().trim()
    if (phone.isBlank()) {
        Uni.showToast("管理员手机号缺失")
        return
    }
    runCatching {
        Uni.makePhoneCall(phone)
    }.onFailure {
        logger.error("[AttendanceMyStatistics] call owner error", it.message.orEmpty())
        Uni.showToast("拨号失败")
    }
}

internal fun check(
    groupsState: MutableState<List<MyStatisticsGroupNode>>,
    attendanceSettingState: MutableState<MyStatisticsAttendanceSettingLite>,
    logger: Logger,
): Boolean {
    // Returns false straight away while the modal is still open. The owner is only called later,
    // if the user confirms.
    if (showAttendance(groupsState, attendanceSettingState)) return true
    Uni.showModal(
        title = "提示",
        content = "您不在“考勤打卡成员”里，无需打卡！如需打卡请让管理员把您添加到对应的考勤组里“考勤打卡成员”里即可。",
        showCancel = true,
        cancelText = "取消",
        confirmText = "联系管理员",
        success = { result ->
            if (result.confirm) contactAdmin(logger)
        }
    )
    return false
}

/**
 * Flattens the record into a plain map, with the location nested as its own map from the extension
 * below.
 */
internal fun DayRecordNode.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "status" to status,
        "clockStatus" to clockStatus,
        "clockTime" to clockTime,
        "isOut" to isOut,
        "isAskoff" to isAskoff,
        "isRest" to isRest,
        "img" to img,
        "remarks" to remarks,
        "location" to location.toRouteMap()
    )
}

internal fun DayRecordLocation.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "address" to address,
        "longitude" to longitude,
        "latitude" to latitude,
        "tianditu" to tianditu
    )
}

internal fun currentDateText(): String {
    return LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
}

internal fun currentMonthNumberText(): String {
    return LocalDate.now().monthValue.toString()
}

internal fun currentMonthEndText(): String {
    val today = LocalDate.now()
    return today.withDayOfMonth(today.lengthOfMonth()).format(DateTimeFormatter.ISO_LOCAL_DATE)
}

internal fun Map<String, Any?>.responseCode(): Int {
    // The value under "code" wins when it reads as an int. Otherwise "status" is used, and then 0.
    // Example: {"code":"x","status":"200"} gives 200.
    return get("code").asInt(get("status").asInt())
}

internal fun Any?.unwrapData(): Any? {
    // Peels off one "data" layer only when it is present and non-null. Example: {"data":[1]} gives
    // [1], while [1] comes back as given.
    val map = asMap()
    // With no inner "data", the original value is returned as it came, not the normalized map.
    return if (map != null && map["data"] != null) map["data"] else this
}

internal fun Map<String, Any?>.firstString(vararg keys: String): String {
    keys.forEach { key ->
        val value = get(key).asString()
        // Blank values are skipped, and numbers and booleans count as text. Example: status 1
        // gives "1".
        if (value.isNotBlank()) return value
    }
    return ""
}

// Long.MIN_VALUE marks a missing or unparsable value so the next key is tried.
private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    keys.forEach { key ->
        val value = get(key).asLong(Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

internal fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    keys.forEach { key ->
        val value = get(key).asInt(Int.MIN_VALUE)
        // Int.MIN_VALUE plays the same missing-value role here as Long.MIN_VALUE does in
        // firstLong, so a real Int.MIN_VALUE is skipped too.
        if (value != Int.MIN_VALUE) return value
    }
    return 0
}

internal fun Map<String, Any?>.firstDouble(vararg keys: String): Double {
    keys.forEach { key ->
        val value = get(key).asDouble(Double.NaN)
        // NaN marks a missing or unparsable value, so the next key is tried. If no key parses, the
        // result is 0.0.
        if (!value.isNaN()) return value
    }
    return 0.0
}

internal fun Map<String, Any?>.firstBoolean(vararg keys: String): Boolean {
    keys.forEach { key ->
        val raw = get(key)
        // The first non-null key decides, even when its value reads as false. Later keys are not
        // consulted.
        if (raw != null) return raw.asBoolean()
    }
    return false
}

internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().also { target ->
            forEach { (key, value) ->
                target[key.toString()] = normalizeJsonValue(value)
            }
        }
        is JSONObject -> toMapValue()
        is String -> {
            val text = trim()
            // Text that does not parse as a JSON object gives null. A JSON array string also gives
            // null.
            if (text.isEmpty()) null else runCatching { JSONObject(text).toMapValue() }.getOrNull()
        }
        else -> null
    }
}

internal fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { opt(it).asMap() }
        is String -> {
            val text = trim()
            if (text.isEmpty()) {
                emptyList()
            } else {
                runCatching {
                    // Text starting with "[" is read as an array. Any other text is read as an
                    // object, and its "list" field is used. Example: {"list":[{"a":1}]} gives one
                    // map.
                    if (text.startsWith("[")) {
                        JSONArray(text).asMapList()
                    } else {
                        JSONObject(text).toMapValue()["list"].asMapList()
                    }
                }.getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

internal fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { value -> value.asString().takeIf { it.isNotBlank() } }
        is JSONArray -> (0 until length()).map { opt(it).asString() }.filter { it.isNotBlank() }
        is String -> trim().takeIf { it.isNotBlank() }?.let(::listOf) ?: emptyList()
        else -> emptyList()
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val target = linkedMapOf<String, Any?>()
    // The linked map keeps the keys in the order the JSONObject hands them out.
    keys().forEach { key ->
        target[key] = normalizeJsonValue(opt(key))
    }
    return target
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index ->
        normalizeJsonValue(opt(index))
    }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // JSONObject.NULL becomes null, so a key holding JSON null looks the same as a missing key
        // to the readers above.
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "on", "开启", "是" -> true
            else -> false
        }
        else -> defaultValue
    }
}

private fun currentStatisticsCallback(
    statisticsDataCallbackState: State<(String, Map<String, Any?>) -> Unit>
): (String, Map<String, Any?>) -> Unit = statisticsDataCallbackState.value

private fun setStatisticsLong(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setGroupNodes(state: MutableState<List<MyStatisticsGroupNode>>, value: List<MyStatisticsGroupNode>) {
    state.value = value
}

private fun setAttendanceSetting(
    state: MutableState<MyStatisticsAttendanceSettingLite>,
    value: MyStatisticsAttendanceSettingLite
) {
    state.value = value
}

private fun setClockItems(state: MutableState<List<CalendarClockItem>>, value: List<CalendarClockItem>) {
    state.value = value
}

private fun setMonthData(state: MutableState<MonthData>, value: MonthData) {
    state.value = value
}

private fun setDayRecords(state: MutableState<DayRecords>, value: DayRecords) {
    state.value = value
}

private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}
