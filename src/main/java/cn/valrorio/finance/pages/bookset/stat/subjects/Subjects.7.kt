package cn.valrorio.finance.pages.bookset.stat.subjects

import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

// Groups "year-month" periods into year items with month children, newest year first.
private fun List<String>.toDateOptions(): List<PickerItem> {
    val grouped = LinkedHashMap<Int, MutableList<Int>>()
    forEach { period ->
        val parts = period.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull() ?: return@forEach
        val month = parts.getOrNull(1)?.toIntOrNull() ?: return@forEach
        if (year <= 0 || month <= 0) return@forEach

        val months = grouped.getOrPut(year) { mutableListOf() }
        if (!months.contains(month)) {
            months.add(month)
        }
    }

    // Years sort ascending and are then reversed, so the newest year comes first; months keep the
    // order they first appeared in the input.
    return grouped.toSortedMap().map { (year, months) ->
        PickerItem(
            "${year}年",
            value = year.toString(),
            children = months.map { month ->
                PickerItem(
                    "${month}期",
                    value = month.toString()
                )
            }
        )
    }.asReversed()
}

private fun String.resolvePickerIndexes(
    options: List<PickerItem>
): List<Int> {
    // With no options both indexes fall back to 0; an unmatched year or month also leaves its
    // index at 0, which is the newest year.
    if (options.isEmpty()) return listOf(0, 0)

    val parts = split("-")
    val year = parts.getOrNull(0)?.toIntOrNull()
    val month = parts.getOrNull(1)?.toIntOrNull()

    var yearIndex = 0
    var monthIndex = 0
    options.forEachIndexed { yearPosition, yearItem ->
        if (yearItem.value.toIntOrNull() != year) return@forEachIndexed
        yearIndex = yearPosition
        yearItem.children.forEachIndexed { monthPosition, monthItem ->
            if (monthItem.value.toIntOrNull() == month) {
                monthIndex = monthPosition
            }
        }
    }
    return listOf(yearIndex, monthIndex)
}

private fun PickerResult.toPickedYearMonth(
    options: List<PickerItem>
): Pair<Int, Int>? {
    // value holds the picked values; a usable year and month there win, and the option indexes are
    // used only when either is missing or not positive.
    val parts = value
    val valueYear = parts.getOrNull(0)?.toIntOrNull()
    val valueMonth = value.getOrNull(1)?.toIntOrNull()
    if (valueYear != null && valueMonth != null && valueYear > 0 && valueMonth > 0) {
        return valueYear to valueMonth
    }

    val yearIndex = index.getOrElse(0) { 0 }
    val monthIndex = index.getOrElse(1) { 0 }
    val year = options.getOrNull(yearIndex) ?: return null
    val month = year.children.getOrNull(monthIndex) ?: return null
    val yearFromOption = year.value.toIntOrNull() ?: return null
    val monthFromOption = month.value.toIntOrNull() ?: return null
    if (yearFromOption <= 0 || monthFromOption <= 0) return null
    return yearFromOption to monthFromOption
}

private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    val month = calendar.get(Calendar.MONTH) + 1
    return "$year-${month.padMonth()}"
}

private fun Int.padMonth(): String = if (this < 10) "0$this" else toString()

private fun String.toPeriodText(): String {
    // A blank period shows the current month, so "" becomes for example "2024年第03期" in March 2024;
    // text missing its year or month part gives "".
    val raw = ifBlank { currentYearMonth() }
    val parts = raw.split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    if (year.isBlank() || month.isBlank()) return ""
    return "${year}年第${month}期"
}

private fun compareYearMonth(left: String, right: String): Int {
    val leftParts = left.split("-")
    val rightParts = right.split("-")
    // Unparseable parts count as 0, so a malformed period sorts before every valid one and
    // "2023-12" compares below "2024-01".
    val leftYear = leftParts.getOrNull(0)?.toIntOrNull() ?: 0
    val leftMonth = leftParts.getOrNull(1)?.toIntOrNull() ?: 0
    val rightYear = rightParts.getOrNull(0)?.toIntOrNull() ?: 0
    val rightMonth = rightParts.getOrNull(1)?.toIntOrNull() ?: 0
    return if (leftYear != rightYear) leftYear.compareTo(rightYear) else leftMonth.compareTo(rightMonth)
}

private fun String?.parseRule(): Int {
    val text = orEmpty().trim()
    if (text.isEmpty()) return 0
    // Text that is not a JSON object, or has no "rule" key, yields 0 rather than throwing.
    return runCatching { JSONObject(text).opt("rule").asInt() }.getOrDefault(0)
}

private fun Map<String, Any?>.responseCode(): Int =
    this["code"].asInt(this["status"].asInt())

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> =
    (0 until length()).map { index -> opt(index).toJsonValue() }

private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null -> null
        // JSON null becomes Kotlin null so callers can test values with plain null checks.
        JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> buildMap {
            // Keys are stringified and nested JSON values converted, so a map from any source has
            // the same shape as one parsed from a JSONObject.
            forEach { (key, item) -> put(key.toString(), item.toJsonValue()) }
        }

        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asList(): List<Any?> {
    return when (this) {
        is Collection<*> -> map { it.toJsonValue() }
        is Array<*> -> map { it.toJsonValue() }
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null -> defaultValue
        JSONObject.NULL -> defaultValue
        is String -> ifBlank { defaultValue }
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Blank and null entries are dropped rather than kept as empty strings.
 */
private fun Any?.asStringList(): List<String> =
    asList().mapNotNull { item ->
        item.asString().takeIf { it.isNotBlank() }
    }
