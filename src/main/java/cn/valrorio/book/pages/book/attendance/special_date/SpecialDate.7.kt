package cn.valrorio.book.pages.book.attendance.special_date

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal val defaultWeekList = listOf("一", "二", "三", "四", "五")

// A non-empty nested "setting" object takes precedence over the map itself; an empty result falls back to the defaults.
private fun Map<String, Any?>.toSpecialDateSettingData(fallbackGroupId: Long = 0L): SpecialDateSettingData {
    val source = get("setting").asMap()?.takeIf { it.isNotEmpty() } ?: this
    // An empty map is replaced by the default setting built with the fallback id.
    val setting = if (source.isEmpty()) createDefaultSpecialDateSettingMap(fallbackGroupId) else source
    val group = setting["group"].asMap().orEmpty()
    // Non-positive ids are ignored: top-level id, then the group's id, then the fallback.
    val groupId = setting["groupId"].asLong().takeIf { it > 0L }
        ?: group["groupId"].asLong().takeIf { it > 0L }
        ?: fallbackGroupId
    val ruleSetting = setting["ruleSetting"].asMap().orEmpty()
    return SpecialDateSettingData(
        groupId,
        setting,
        ruleSetting["specialDate"].asStringList().sortSpecialDates(),
    ).normalize()
}

internal fun createDefaultSpecialDateSettingMap(groupId: Long): Map<String, Any?> = mapOf(
    "status" to "开启",
    "groupId" to groupId,
    "group" to mapOf(
        "groupId" to groupId,
        "name" to "考勤",
        "exclude" to emptyList<Any?>(),
        "attendanceType" to "固定时间上下班",
        "workTime" to mapOf(
            "week" to defaultWeekList,
            "start" to "09:00",
            "end" to "18:00",
        ),
        "clockType" to "地点打卡",
        "addressList" to emptyList<Any?>(),
    ),
    "outSetting" to mapOf(
        "status" to true,
        "ifTakephoto" to true,
        "ifRemarks" to true,
    ),
    "ruleSetting" to mapOf(
        "ifTakephoto" to false,
        "lateType" to "",
        "absentType" to "",
        "specialDate" to emptyList<Any?>(),
    ),
)

// Normalised, de-duplicated dates, newest first.
internal fun List<String>.sortSpecialDates(): List<String> =
    mapNotNull { it.normalizeDate().takeIf { date -> date.isNotBlank() } }
        .distinct()
        .sortedByDescending { dateOrderValue(it) }

// Turns "y-m-d" or "y/m/d" into zero-padded "yyyy-MM-dd"; text with fewer than three parts is kept as it is.
private fun String.normalizeDate(): String {
    val text = trim()
    if (text.isBlank()) return ""
    val parts = text.split("-", "/")
    if (parts.size < 3) return text
    val year = parts[0].toIntOrNull()
    val month = parts[1].toIntOrNull()
    val day = parts[2].toIntOrNull()
    // Non-numeric or non-positive parts yield "", which sortSpecialDates drops. Out-of-range
    // values such as 2024-13-40 survive here but order as 0.
    return if (year != null && month != null && day != null && year > 0 && month > 0 && day > 0) {
        "%04d-%02d-%02d".format(Locale.US, year, month, day)
    } else {
        ""
    }
}

private fun dateOrderValue(date: String): Int {
    // Unparseable dates get 0, so they sort after every real date; 2024-03-05 gives 20240305.
    val value = runCatching { LocalDate.parse(date.normalizeDate(), DateTimeFormatter.ISO_LOCAL_DATE) }.getOrNull()
    return if (value == null) 0 else value.year * 10000 + value.monthValue * 100 + value.dayOfMonth
}

private fun currentDateText(): String = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)

/**
 * A positive "code" wins, then a positive "status"; otherwise the status inside "data" (or
 * "data.data") is used.
 */
private fun responseCode(map: Map<String, Any?>): Int =
    map["code"].asInt(map["status"].asInt()).takeIf { it > 0 }
        ?: map["data"].unwrapData().asMap().orEmpty()["status"].asInt()

private fun responseMsg(map: Map<String, Any?>, default: String): String =
    map.firstString("msg", "message", "errMsg")
        .ifBlank { map["data"].unwrapData().asMap().orEmpty().firstString("msg", "message", "errMsg") }
        .ifBlank { default }

private fun Any?.unwrapData(): Any? {
    val map = asMap()
    // Unwraps one level only: if "data" holds no inner "data", the value itself is returned.
    return map?.get("data") ?: this
}

private fun Map<String, Any?>.firstString(vararg keys: String): String =
    keys.firstNotNullOfOrNull { key -> get(key)?.asString()?.takeIf { it.isNotBlank() } }.orEmpty()

internal fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value.normalizeJsonValue() }
    is JSONObject -> toMapValue()
    is String -> trim().takeIf { it.isNotEmpty() }?.let { text ->
        runCatching { JSONObject(text).toMapValue() }.getOrNull()
    }
    else -> null
}

private fun Any?.asValueList(): List<Any?> = when (this) {
    is List<*> -> map { it.normalizeJsonValue() }
    is JSONArray -> toListValue()
    is String -> trim().takeIf { it.isNotEmpty() }?.let { text ->
        runCatching { JSONArray(text).toListValue() }.getOrDefault(emptyList())
    }.orEmpty()
    else -> emptyList()
}

private fun Any?.asStringList(): List<String> =
    asValueList().mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }

private fun JSONObject.toMapValue(): Map<String, Any?> = buildMap {
    keys().forEach { key -> put(key, opt(key).normalizeJsonValue()) }
}

private fun JSONArray.toListValue(): List<Any?> = buildList {
    repeat(length()) { index -> add(opt(index).normalizeJsonValue()) }
}

private fun Any?.normalizeJsonValue(): Any? = when (this) {
    null -> null
    // JSONObject.NULL becomes Kotlin null, so callers need not check for it.
    JSONObject.NULL -> null
    is JSONObject -> toMapValue()
    is JSONArray -> toListValue()
    else -> this
}

private fun Any?.asString(default: String = ""): String = when (this) {
    is String -> this
    is Number, is Boolean -> toString()
    else -> default
}

private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}

private fun Any?.asInt(default: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: default
    is Boolean -> if (this) 1 else 0
    else -> default
}
