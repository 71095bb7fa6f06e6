package cn.valrorio.book.pages.book.shenpi.select_churu

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun currentMonthRange(): Pair<String, String> {
    val today = LocalDate.now()
    val start = today.withDayOfMonth(1)
    val end = YearMonth.from(today).atEndOfMonth()

    return start.format(DateTimeFormatter.ISO_LOCAL_DATE) to end.format(DateTimeFormatter.ISO_LOCAL_DATE)
}

private fun resolvePickerDateRange(
    currentStart: String,
    currentEnd: String,
    activePicker: Int
): Pair<String, String> {
    val today = LocalDate.now()
    // Unparseable input falls back to today, so a blank start and end give a one-day range.
    var start = currentStart.toPickerDate(isEnd = false) ?: today
    var end = currentEnd.toPickerDate(isEnd = true) ?: today
    // An inverted range is repaired on the side not being edited. With picker 1, a start on the
    // 20th and an end on the 10th moves the start to the 1st of the end's month. Any other picker
    // value moves the end to the last day of the start's month.
    if (start.isAfter(end)) {
        if (activePicker == 1) {
            start = end.withDayOfMonth(1)
        } else {
            end = YearMonth.from(start).atEndOfMonth()
        }
    }

    return start.format(DateTimeFormatter.ISO_LOCAL_DATE) to end.format(DateTimeFormatter.ISO_LOCAL_DATE)
}

// Reads "yyyy-MM[-dd]" or "yyyy/MM[/dd]"; without a day it falls back to the first or last day of the month.
private fun String.toPickerDate(isEnd: Boolean): LocalDate? {
    val parts = trim().replace("/", "-").split("-")
    // Any run of four dashes makes the value unparseable, so the caller falls back to today.
    if (parts.size < 2 || contains("----")) return null

    val year = parts[0].toIntOrNull() ?: return null
    // Out-of-range months are clamped rather than rejected, so 13 becomes 12 and 0 becomes 1.
    val month = parts[1].toIntOrNull()?.coerceIn(1, 12) ?: return null
    val yearMonth = YearMonth.of(year, month)
    // Days are clamped to the month length, so day 31 in a 30-day month becomes 30.
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, yearMonth.lengthOfMonth())
        ?: if (isEnd) yearMonth.lengthOfMonth() else 1

    return LocalDate.of(year, month, day)
}

private fun String.dateOrBlank(): String {
    val raw = trim().replace("/", "-")
    // Only these two exact forms are blanked. Any other text passes through with slashes turned
    // into dashes.
    return if (raw == "----------" || raw == "---- -- --") "" else raw
}

private fun Map<String, Any?>.itemId(index: Int): Long {
    val id = firstLong("id", "billId", "_id")
    // Missing or non-positive ids fall back to the 1-based position in the list.
    return if (id > 0L) id else index + 1L
}

private fun Any?.toSelectChuruPerson(): SelectChuruPerson {
    if (this is SelectChuruPerson) return this

    val map = asMap() ?: return SelectChuruPerson()
    val userId = map.firstLong("userId", "uid", "id")
    val nickname = map["nickname"].asText()
    // A name that is missing or blank falls back to the nickname.
    val name = map["name"].asText(nickname).ifBlank { nickname }
    val portrait = map["portrait"].asText(map["portraitUrl"].asText())
    return SelectChuruPerson(userId, name, portrait)
}

private fun Any?.toApprovalResult(): SelectChuruApprovalResult {
    val map = asMap() ?: return SelectChuruApprovalResult()
    return SelectChuruApprovalResult(
        map.firstInt("count", "success", "ok"),
        map.firstInt("noauth", "noAuth", "noAuthority")
    )
}

private fun Map<String, Any?>.responseCode(): Int =
    firstInt("code", "status")

private fun Map<String, Any?>.messageText(defaultValue: String = ""): String =
    this["msg"].asText(this["message"].asText(defaultValue))

private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    for (key in keys) {
        val value = this[key].asLong()
        if (value > 0L) return value
    }
    return 0L
}

/**
 * A zero value counts as absent. For example, {"code":0,"status":200} yields 200.
 */
private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    for (key in keys) {
        val value = this[key].asInt()
        if (value != 0) return value
    }
    return 0
}

private fun Map<String, Any?>.firstBoolean(vararg keys: String): Boolean {
    for (key in keys) {
        // The first key that is present wins, even when its value cannot be read as a boolean,
        // which then gives false.
        if (containsKey(key)) return this[key].asBoolean()
    }
    return false
}

private fun Map<String, Any?>.firstMapList(vararg keys: String): List<Map<String, Any?>> {
    for (key in keys) {
        val list = this[key].asMapList()
        if (list.isNotEmpty()) return list
    }
    return emptyList()
}

private fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }

private fun Any?.asMapList(): List<Map<String, Any?>> =
    when (this) {
        is List<*> -> mapNotNull { item -> item.asMap() }
        is JSONArray -> toListValue().mapNotNull { item -> item.asMap() }
        is JSONObject -> listOf(toMapValue())
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { item -> item.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = when (val value = opt(key)) {
            // JSON nulls become Kotlin null, so asText and the other readers return their
            // defaults.
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> =
    (0 until length()).map { index ->
        when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }

private fun Any?.asText(defaultValue: String = ""): String =
    when (this) {
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        null -> defaultValue
        else -> toString()
    }

private fun Any?.asLong(defaultValue: Long = 0L): Long =
    when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        else -> defaultValue
    }

private fun Any?.asInt(defaultValue: Int = 0): Int =
    when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean =
    when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase(Locale.ROOT)) {
            "1", "true" -> true
            "0", "false" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
