package cn.valrorio.finance.pages.bookset.stat.subledger

import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerChildItemData
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

private fun toSubledgerChildItemData(map: Map<String, Any?>): SubledgerChildItemData {
    return SubledgerChildItemData(
        asString(map["date"]),
        asString(map["summary"]),
        asSubledgerValue(map["jie"]),
        asSubledgerValue(map["dai"]),
        asString(map["orien"]),
        asSubledgerValue(map["balance"]),
    )
}

// Groups "year-month" strings into year options with their months, newest year first.
private fun toDateOptions(dates: List<String>): List<PickerItem> {
    // Each year keeps its months in first-seen order with duplicates dropped, and entries whose
    // year or month is not a positive number are skipped. For example, ["2023-05", "2024-01",
    // "2023-05"] gives 2024年 [1期] followed by 2023年 [5期].
    val monthsByYear = linkedMapOf<Int, MutableList<Int>>()
    dates.forEach { date ->
        val parts = date.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull()
        val month = parts.getOrNull(1)?.toIntOrNull()
        if (year != null && month != null && year > 0 && month > 0) {
            val months = monthsByYear.getOrPut(year) { mutableListOf() }
            if (!months.contains(month)) {
                months.add(month)
            }
        }
    }
    // Sorting ascending and then reversing puts the newest year first.
    return monthsByYear.keys
        .sorted()
        .map { year ->
            val months = monthsByYear[year].orEmpty()
            PickerItem(
                "${year}年",
                year.toString(),
                months.map { month -> PickerItem("${month}期", month.toString()) },
            )
        }
        .asReversed()
}

/**
 * Falls back to index 0 for a year or month that is not found, and returns [0, 0] when there are
 * no options.
 */
private fun resolvePickerIndexes(text: String, options: List<PickerItem>): List<Int> {
    if (options.isEmpty()) return listOf(0, 0)
    val parts = text.split("-")
    val year = parts.getOrNull(0)?.toIntOrNull()
    val month = parts.getOrNull(1)?.toIntOrNull()
    var yearIndex = 0
    var monthIndex = 0
    options.forEachIndexed { optionIndex, item ->
        if (item.value.toIntOrNull() == year) {
            item.children.forEachIndexed { childIndex, child ->
                if (child.value.toIntOrNull() == month) {
                    monthIndex = childIndex
                }
            }
            yearIndex = optionIndex
        }
    }
    return listOf(yearIndex, monthIndex)
}

/**
 * Uses the picked values first and falls back to the picked indexes; returns null when an index is
 * out of range or the option's value is not a positive number.
 */
private fun toPickedYearMonth(pickerResult: PickerResult, options: List<PickerItem>): Pair<Int, Int>? {
    val year = pickerResult.value.getOrNull(0)?.toIntOrNull()
    val month = pickerResult.value.getOrNull(1)?.toIntOrNull()
    if (year != null && month != null && year > 0 && month > 0) return year to month

    val yearIndex = pickerResult.index.getOrElse(0) { 0 }
    val monthIndex = pickerResult.index.getOrElse(1) { 0 }
    val yearItem = options.getOrNull(yearIndex) ?: return null
    val monthItem = yearItem.children.getOrNull(monthIndex) ?: return null
    return yearItem.value.toIntOrNull()
        ?.takeIf { it > 0 }
        ?.let { yearValue ->
            monthItem.value.toIntOrNull()
                ?.takeIf { it > 0 }
                ?.let { monthValue -> yearValue to monthValue }
        }
}

private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    // Calendar.MONTH is zero-based, so a value of 2 becomes "03".
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).padMonth()}"
}

private fun Int.padMonth(): String {
    return if (this < 10) "0$this" else "$this"
}

/**
 * A blank input means the current period. The month text is kept as given, so "03" becomes "第03期",
 * unlike the picker labels, which show "3期".
 */
private fun toPeriodText(text: String): String {
    val value = text.ifBlank { currentYearMonth() }
    val parts = value.split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    return if (year.isBlank() || month.isBlank()) "" else "${year}年第${month}期"
}

/**
 * An unparseable year or month counts as 0, so it sorts before any valid period.
 */
private fun compareYearMonth(left: String, right: String): Int {
    val leftParts = left.split("-")
    val rightParts = right.split("-")
    val leftYear = leftParts.getOrNull(0)?.toIntOrNull() ?: 0
    val leftMonth = leftParts.getOrNull(1)?.toIntOrNull() ?: 0
    val rightYear = rightParts.getOrNull(0)?.toIntOrNull() ?: 0
    val rightMonth = rightParts.getOrNull(1)?.toIntOrNull() ?: 0
    return if (leftYear != rightYear) {
        leftYear.compareTo(rightYear)
    } else {
        leftMonth.compareTo(rightMonth)
    }
}

private fun responseCode(map: Map<String, Any?>): Int {
    // "code" wins when it parses. Otherwise "status" is used, and 0 when neither parses.
    return asInt(map["code"], asInt(map["status"]))
}

@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? {
    // Keys are turned into strings and nested JSON values are converted. A string that is not a
    // JSON object gives null.
    return when (value) {
        is Map<*, *> -> value.entries.associate { "${it.key}" to toJsonValue(it.value) }
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

@Suppress("UNCHECKED_CAST")
private fun asList(value: Any?): List<Any?> {
    // Unlike asMap, unparseable input gives an empty list, not null.
    return when (value) {
        is Collection<*> -> value.map(::toJsonValue)
        is Array<*> -> value.map(::toJsonValue)
        is JSONArray -> toListValue(value)
        is String -> runCatching { toListValue(JSONArray(value)) }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Blank strings and non-scalar values such as maps or lists give the default.
 */
private fun asString(value: Any?, default: String = ""): String {
    if (value == null || value == JSONObject.NULL) return default
    return when (value) {
        is String -> value.ifBlank { default }
        is Number, is Boolean -> value.toString()
        else -> default
    }
}

private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

private fun asStringList(value: Any?): List<String> {
    return asList(value).mapNotNull { item ->
        asString(item).takeIf(String::isNotBlank)
    }
}

private fun asSubledgerValue(value: Any?): Any {
    // Numbers and booleans keep their type; null and any other type become "".
    return when (value) {
        null, JSONObject.NULL -> ""
        is Number -> value
        is String -> value
        is Boolean -> value
        else -> ""
    }
}

@Suppress("UNCHECKED_CAST")
private fun toMap(obj: JSONObject): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = obj.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = toJsonValue(obj.opt(key))
    }
    return map
}

@Suppress("UNCHECKED_CAST")
private fun toListValue(array: JSONArray): List<Any?> {
    return (0 until array.length()).map { index ->
        toJsonValue(array.opt(index))
    }
}

@Suppress("UNCHECKED_CAST")
private fun toJsonValue(value: Any?): Any? {
    return when (value) {
        // JSONObject.NULL becomes Kotlin null, so callers only need to check for null.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}
