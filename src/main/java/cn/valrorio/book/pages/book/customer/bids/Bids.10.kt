package cn.valrorio.book.pages.book.customer.bids

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

private fun Map<String, Any?>.customerAgeTextStyle0(): String {
    val carAge = get("carAge").asString().trim()
    if (carAge.isBlank()) return "不限车龄"
    if (carAge == "自定义车龄范围") {
        val start = get("startAge").asString().trim()
        val end = get("endAge").asString().trim()
        // Both ends are required; if either is blank the range reads as unrestricted.
        return if (start.isNotBlank() && end.isNotBlank()) "$start-$end 年" else "不限车龄"
    }
    if (carAge == "自定义上牌日期") {
        // Each date falls back to "不限" on its own, so one open end is still shown.
        val start = get("startLicenceDate").asString().trim().ifBlank { "不限" }
        val end = get("endLicenceDate").asString().trim().ifBlank { "不限" }
        return "${start.formatYearMonthOrSelf()} - ${end.formatYearMonthOrSelf()}"
    }
    return carAge
}

private fun Map<String, Any?>.customerAgeTextStyle1(): String {
    return get("carAge").asString().trim().ifBlank { "不限车龄" }
}

private fun Map<String, Any?>.customerOutColorText(): String {
    return joinTextList(get("outColors"), "不限")
}

private fun Map<String, Any?>.customerInnerColorText(): String {
    return joinTextList(get("innerColors"), "不限")
}

private fun Map<String, Any?>.customerRemarkText(): String {
    return get("remarks").asString().trim().ifBlank { "无" }
}

private fun Map<String, Any?>.brandLines(isHorizontal: Boolean): List<String> {
    val text = customerBrandText()
    if (text.length < 20) return listOf(text)
    val first = text.take(20)
    val rest = text.drop(20)
    // Horizontal always yields two entries, even when the second is blank. Vertical drops a blank
    // second line. The second line is never truncated.
    return if (isHorizontal || rest.isNotBlank()) listOf(first, rest) else listOf(first)
}

// At most two lines; anything beyond the second line is cut off with an ellipsis.
private fun Map<String, Any?>.remarkLines(isHorizontal: Boolean): List<String> {
    val text = customerRemarkText()
    if (text == "无") return listOf(text)
    val start = if (isHorizontal) 17 else 16
    val end = if (isHorizontal) 33 else 31
    if (text.length < start) return listOf(text)
    // Horizontal example: 40 chars gives chars 0–16, then chars 17–32 plus "…". A 33-char text
    // still fits, with 16 chars on line two and no ellipsis.
    if (text.length < end + 1) return listOf(text.take(start), text.drop(start))
    val third = text.substring(start, end) + "…"
    return listOf(text.take(start), third)
}

private fun String.formatYearMonthOrSelf(): String {
    // "2020-05" becomes "2020年05月". "不限" and blank input pass through unchanged.
    return if (this == "不限" || trim().isBlank()) this else "${replace("-", "年")}月"
}

private fun joinTextList(value: Any?, emptyText: String): String {
    val items = value.asValueList()
        .mapNotNull { item ->
            item.asString().trim().takeIf { it.isNotBlank() }
        }
    val result = items.joinToString("、")
    return result.ifBlank { emptyText }
}

/**
 * Falls back to "status" when "code" is missing or not numeric. Returns 0 when neither is usable.
 */
private fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt())

private fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    get("msg").asString(defaultValue).ifBlank { defaultValue }

private fun designDp(value: Float, scale: Float): Dp = (value * scale).dp

private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMapValue()
        is String -> try {
            // Strings are parsed as JSON objects; text that is not valid JSON yields null.
            JSONObject(this).toMapValue()
        } catch (_: Throwable) {
            null
        }

        else -> null
    }
}

private fun Any?.asValueList(): List<Any?> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> this
        is Array<*> -> toList()
        is JSONArray -> toListValue()
        is String -> try {
            // A plain non-JSON string yields an empty list, not a one-item list.
            JSONArray(this).toListValue()
        } catch (_: Throwable) {
            emptyList<Any?>()
        }

        else -> emptyList()
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result.add(normalizeJsonValue(opt(index)))
    }
    return result
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when {
        // JSONObject.NULL becomes Kotlin null, and nested objects and arrays are converted
        // recursively.
        value == null || value == JSONObject.NULL -> null
        value is JSONObject -> value.toMapValue()
        value is JSONArray -> value.toListValue()
        else -> value
    }
}
