package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.CalendarClockItem
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun DayRecordNode.toRouteMap(): Map<String, Any?> {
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

private fun DayRecordLocation.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "address" to address,
        "longitude" to longitude,
        "latitude" to latitude,
        "tianditu" to tianditu
    )
}

private fun currentDateText(): String {
    // Formatted as yyyy-MM-dd in the system default time zone.
    return LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
}

private fun currentMonthNumberText(): String {
    // Not zero-padded: March gives "3".
    return LocalDate.now().monthValue.toString()
}

private fun currentMonthEndText(): String {
    val today = LocalDate.now()
    // lengthOfMonth accounts for leap years, so February ends on day 29 when the year is a leap
    // year.
    return today.withDayOfMonth(today.lengthOfMonth()).format(DateTimeFormatter.ISO_LOCAL_DATE)
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins whenever it parses as an Int; "status" is only read as its fallback, and 0
    // results when neither parses.
    return get("code").asInt(get("status").asInt())
}

private fun Any?.unwrapData(): Any? {
    val map = asMap()
    // Without a non-null "data" entry the receiver itself is returned, not its parsed map, so a
    // JSON string stays a string.
    return if (map != null && map["data"] != null) map["data"] else this
}

private fun Map<String, Any?>.firstString(vararg keys: String): String {
    keys.forEach { key ->
        val value = get(key).asString()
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

private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    keys.forEach { key ->
        val value = get(key).asInt(Int.MIN_VALUE)
        // Int.MIN_VALUE is the "not found" marker, so a stored Int.MIN_VALUE is skipped like a
        // missing key.
        if (value != Int.MIN_VALUE) return value
    }
    return 0
}

private fun Map<String, Any?>.firstDouble(vararg keys: String): Double {
    keys.forEach { key ->
        val value = get(key).asDouble(Double.NaN)
        // A NaN value, including the string "NaN", counts as missing and the next key is tried.
        if (!value.isNaN()) return value
    }
    return 0.0
}

private fun Map<String, Any?>.firstBoolean(vararg keys: String): Boolean {
    keys.forEach { key ->
        val raw = get(key)
        // A key that is present ends the search even when its value reads as false, so later keys
        // are only consulted when earlier ones are absent or null.
        if (raw != null) return raw.asBoolean()
    }
    return false
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().also { target ->
            forEach { (key, value) ->
                target[key.toString()] = normalizeJsonValue(value)
            }
        }
        is JSONObject -> toMapValue()
        is String -> {
            val text = trim()
            // Unparsable or blank text gives null rather than an empty map.
            if (text.isEmpty()) null else runCatching { JSONObject(text).toMapValue() }.getOrNull()
        }
        else -> null
    }
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { opt(it).asMap() }
        is String -> {
            val text = trim()
            if (text.isEmpty()) {
                emptyList()
            } else {
                runCatching {
                    // Array text is read directly; object text is read through its "list" field.
                    // Any parse failure yields an empty list.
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

private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { value -> value.asString().takeIf { it.isNotBlank() } }
        is JSONArray -> (0 until length()).map { opt(it).asString() }.filter { it.isNotBlank() }
        is String -> trim().takeIf { it.isNotBlank() }?.let(::listOf) ?: emptyList()
        else -> emptyList()
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val target = linkedMapOf<String, Any?>()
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
        // JSONObject.NULL becomes Kotlin null, and nested objects and arrays are converted
        // recursively into maps and lists.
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

/**
 * Number.toInt truncates, so 2.9 gives 2, and the string "2.9" falls back to defaultValue.
 */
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

/**
 * Any string outside the accepted set is false, not defaultValue. Numbers are truncated first, so
 * 0.5 is false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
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
