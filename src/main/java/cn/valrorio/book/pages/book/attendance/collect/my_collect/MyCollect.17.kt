package cn.valrorio.book.pages.book.attendance.collect.my_collect

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

private fun resolveTargetName(targetRecord: Map<String, Any?>, routeParams: Map<String, Any?>): String {
    return firstString(targetRecord, "name").trim().ifBlank {
        firstString(routeParams, "name").trim()
    }
}

private fun resolveTargetPortrait(targetRecord: Map<String, Any?>, routeParams: Map<String, Any?>): String {
    return firstString(targetRecord, "portraitUrl").trim().ifBlank {
        firstString(targetRecord, "portrait").trim()
    }.ifBlank {
        firstString(routeParams, "portraitUrl").trim()
    }.ifBlank {
        firstString(routeParams, "portrait").trim()
    }
}

private fun resolveRouteMonth(routeParams: Map<String, Any?>): String {
    return normalizeMonth(firstString(routeParams, "date"))
        .ifBlank { normalizeMonth(firstString(routeParams, "monthDate")) }
        .ifBlank { normalizeMonth(firstString(routeParams, "month")) }
}

private fun currentDateText(): String {
    return LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
}

private fun currentMonthText(): String {
    return toMonthText(currentMyCollectCalendarDate())
}

private fun currentMyCollectCalendarDate(): MyCollectCalendarDateInfo {
    return getMyCollectCalendarDate(LocalDate.now())
}

private fun getMyCollectCalendarDate(
    dateValue: String,
    addCount: Long = 0,
    unit: MyCollectDateUnit = MyCollectDateUnit.DAY,
): MyCollectCalendarDateInfo {
    // Unparseable input falls back to today.
    val baseDate = parseLocalDate(dateValue) ?: LocalDate.now()
    return getMyCollectCalendarDate(baseDate, addCount, unit)
}

private fun getMyCollectCalendarDate(
    dateValue: LocalDate,
    addCount: Long = 0,
    unit: MyCollectDateUnit = MyCollectDateUnit.DAY,
): MyCollectCalendarDateInfo {
    val targetDate = when (unit) {
        MyCollectDateUnit.DAY -> dateValue.plusDays(addCount)
        MyCollectDateUnit.MONTH -> {
            // On the 31st the count is applied as days, not months, so 2024-03-31 with addCount 1
            // gives 2024-04-01; other days use plusMonths, e.g. 2024-01-15 gives 2024-02-15.
            if (dateValue.dayOfMonth == 31) dateValue.plusDays(addCount) else dateValue.plusMonths(addCount)
        }
    }
    return MyCollectCalendarDateInfo(
        text = targetDate.format(DateTimeFormatter.ISO_LOCAL_DATE),
        year = targetDate.year,
        month = pad2(targetDate.monthValue),
        day = pad2(targetDate.dayOfMonth),
        weekIndex = targetDate.dayOfWeek.value % 7,
    )
}

private fun toMonthText(info: MyCollectCalendarDateInfo): String {
    // Empty when the year is not positive or the month is blank.
    return if (info.year > 0 && info.month.isNotBlank()) "${info.year}-${info.month}" else ""
}

private fun monthTitle(info: MyCollectCalendarDateInfo): String {
    return "${if (info.year > 0) info.year else ""}年 / ${info.month}月"
}

private fun normalizeMonth(text: String): String {
    val parts = text.replace("/", "-").split("-").filter { it.isNotBlank() }
    // Unlike toYearMonthText, a month is required here. "2024/3/15" gives "2024-03"; the month is
    // not range-checked.
    if (parts.size < 2) return ""
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    val month = parts.getOrNull(1)?.toIntOrNull() ?: return ""
    return "$year-${pad2(month)}"
}

private fun toYearMonthText(value: String): String {
    val parts = value.trim().replace("/", "-").split("-").filter { it.isNotBlank() }
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    val month = parts.getOrNull(1)?.toIntOrNull() ?: 1
    return "$year-${pad2(month)}"
}

private fun parseLocalDate(value: String): LocalDate? {
    val parts = value.trim().replace("/", "-").split("-").filter { it.isNotBlank() }
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return null
    val month = parts.getOrNull(1)?.toIntOrNull() ?: 1
    val day = parts.getOrNull(2)?.toIntOrNull() ?: 1
    // Impossible dates such as 2024-02-30 throw in LocalDate.of and become null.
    return runCatching { LocalDate.of(year, month, day) }.getOrNull()
}

private fun resolvePortrait(value: String): String {
    val text = value.trim()
    if (text.isBlank() || text == "46aeda5af72f44ba818423c6cb54799a.png") {
        return "https://www.ledger.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
    }
    // Values that already hold a full URL are kept as they are; bare file names get the download
    // prefix.
    if (text.contains("https://") || text.contains("http://") || text.contains("https://download.ledger.example/img/")) {
        return text
    }
    return "https://download.ledger.example/img/$text"
}

private fun pad2(value: Int): String = value.toString().padStart(2, '0')

private fun responseCode(map: Map<String, Any?>): Int {
    // "code" wins; "status" is used only when "code" is absent or not numeric, and 0 when neither
    // is.
    return asInt(map["code"], asInt(map["status"], 0))
}

private fun responseMsg(map: Map<String, Any?>, fallback: String): String {
    return firstString(map, "msg").ifBlank { fallback }
}

private fun unwrapData(value: Any?): Any? {
    val root = asMap(value)
    // Unwraps only a non-null "data" field; otherwise the input is returned unchanged, including
    // raw strings.
    return if (root != null && root["data"] != null) root["data"] else value
}

private fun toRecordRows(value: Any?): List<Map<String, Any?>> {
    val list = asMapList(value)
    if (list.isNotEmpty()) return list
    val root = asMap(value)
    return asMapList(root?.get("list"))
}

private fun firstString(map: Map<String, Any?>, vararg keys: String): String {
    for (key in keys) {
        val value = asString(map[key])
        if (value.isNotBlank()) return value
    }
    return ""
}

private fun firstLong(map: Map<String, Any?>, vararg keys: String): Long {
    for (key in keys) {
        // Long.MIN_VALUE marks a missing or unparseable value, so the next key is tried; a stored
        // MIN_VALUE is skipped the same way. With no usable key the result is 0.
        val value = asLong(map[key], Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

private fun firstBoolean(map: Map<String, Any?>, vararg keys: String): Boolean {
    for (key in keys) {
        // The first key that is present decides the result, even if its value is null or
        // unparseable (then false); later keys are not tried.
        if (map.containsKey(key)) return asBoolean(map[key], false)
    }
    return false
}

private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { "${it.key}" to normalizeJsonValue(it.value) }
        is JSONObject -> value.toMapValue()
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) null else runCatching { JSONObject(text).toMapValue() }.getOrNull()
        }
        else -> null
    }
}

private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                asMap(value.opt(index))?.let { add(it) }
            }
        }
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) {
                emptyList()
            } else {
                runCatching {
                    // A string starting with "[" is read as an array; otherwise its object's
                    // "list" field is used. Parse errors give an empty list.
                    if (text.startsWith("[")) asMapList(JSONArray(text)) else asMapList(JSONObject(text).toMapValue()["list"])
                }.getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(normalizeJsonValue(opt(index)))
        }
    }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // JSONObject.NULL becomes Kotlin null so callers can use plain null checks.
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            val text = value.trim()
            // Only "true", "1" or "开启" count as true; any other string gives false, not
            // defaultValue.
            text == "true" || text == "1" || text == "开启"
        }
        else -> defaultValue
    }
}
