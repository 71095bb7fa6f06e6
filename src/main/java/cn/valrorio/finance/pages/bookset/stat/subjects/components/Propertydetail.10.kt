package cn.valrorio.finance.pages.bookset.stat.subjects.components

import org.json.JSONArray
import org.json.JSONObject

private fun String.toPeriodText(): String {
    // A blank period falls back to currentYearMonth(); the month is kept as written, so "2024-03"
    // gives "2024年第03期".
    val parts = ifBlank { currentYearMonth() }.split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    return if (year.isNotBlank() && month.isNotBlank()) "${year}年第${month}期" else ""
}

/**
 * Compares "year-month" strings numerically; a missing or non-numeric part counts as 0, so
 * malformed values sort before real periods.
 */
private fun compareYearMonth(left: String, right: String): Int {
    val leftParts = left.split("-")
    val rightParts = right.split("-")
    val leftYear = leftParts.getOrNull(0)?.toIntOrNull() ?: 0
    val leftMonth = leftParts.getOrNull(1)?.toIntOrNull() ?: 0
    val rightYear = rightParts.getOrNull(0)?.toIntOrNull() ?: 0
    val rightMonth = rightParts.getOrNull(1)?.toIntOrNull() ?: 0
    return if (leftYear != rightYear) leftYear.compareTo(rightYear) else leftMonth.compareTo(rightMonth)
}

// Number of pages needed for this many items, rounding up.
private fun Int.floorPage(pageSize: Int): Int {
    // A page size below 1 is treated as 1 to avoid dividing by zero. For example, 25 items at size
    // 10 gives (25 + 9) / 10 = 3.
    val safePageSize = pageSize.coerceAtLeast(1)
    return (this + safePageSize - 1) / safePageSize
}

private fun Map<String, Any?>.responseCode(): Int {
    // Uses "code" when it parses as a number, otherwise "status"; 0 if neither does.
    return this["code"].asInt(this["status"].asInt())
}

private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key -> opt(key).toJsonValue() }

private fun JSONArray.toListValue(): List<Any?> = List(length()) { index -> opt(index).toJsonValue() }

private fun Any?.toJsonValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMap()
    is JSONArray -> toListValue()
    else -> this
}

private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { entry -> entry.key.toString() to entry.value.toJsonValue() }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

private fun Any?.asList(): List<Any?> = when (this) {
    is Collection<*> -> map { item -> item.toJsonValue() }
    is Array<*> -> map { item -> item.toJsonValue() }
    is JSONArray -> toListValue()
    is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> ifBlank { defaultValue }
    is Number, is Boolean -> toString()
    else -> defaultValue
}

private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toLong() != 0L
    is String -> trim() == "1" || trim().equals("true", ignoreCase = true)
    else -> defaultValue
}

private fun Any?.asSubjectValue(): Any = when (this) {
    null, JSONObject.NULL -> ""
    is Number -> this
    is String -> this
    is Boolean -> this
    else -> ""
}

private fun Any?.asStringList(): List<String> {
    // Blank items and items that are not strings, numbers or booleans are dropped.
    return asList().mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
}
