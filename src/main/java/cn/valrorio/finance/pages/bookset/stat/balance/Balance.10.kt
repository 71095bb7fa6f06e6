package cn.valrorio.finance.pages.bookset.stat.balance

import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

// Maps a "parent-child" value string to the matching picker indexes.
private fun String.resolvePickerIndexes(options: List<PickerItem>): List<Int> {
    // Without options there is nothing to match, so the first entry of each column is selected.
    if (options.isEmpty()) {
        return listOf(0, 0)
    }
    val parts = split("-")
    val parent = parts.getOrNull(0)?.toIntOrNull()
    val child = parts.getOrNull(1)?.toIntOrNull()
    var parentIndex = 0
    var childIndex = 0
    // The last matching parent wins. A child index found under an earlier match is kept if a later
    // match finds no child. A missing or non-numeric part is null, which also matches options
    // whose value is non-numeric.
    options.forEachIndexed { index, item ->
        if (item.value.toIntOrNull() == parent) {
            item.children.forEachIndexed { childPos, childItem ->
                if (childItem.value.toIntOrNull() == child) {
                    childIndex = childPos
                }
            }
            parentIndex = index
        }
    }
    return listOf(parentIndex, childIndex)
}

// Prefers the picked values; falls back to resolving the picked indexes against the options.
private fun PickerResult.toPickedYearMonth(options: List<PickerItem>): Pair<Int, Int>? {
    val year = value.getOrNull(0)?.toIntOrNull()
    val month = value.getOrNull(1)?.toIntOrNull()
    if (year != null && month != null && year > 0 && month > 0) {
        return year to month
    }
    // Out-of-range indexes or non-numeric or non-positive option values give null rather than a
    // default period.
    val indexYear = index.getOrElse(0) { 0 }.toInt()
    val indexMonth = index.getOrElse(1) { 0 }.toInt()
    val indexedYear = options.getOrNull(indexYear) ?: return null
    val indexedMonth = indexedYear.children.getOrNull(indexMonth) ?: return null
    val fallbackYear = indexedYear.value.toIntOrNull() ?: return null
    val fallbackMonth = indexedMonth.value.toIntOrNull() ?: return null
    return if (fallbackYear > 0 && fallbackMonth > 0) fallbackYear to fallbackMonth else null
}

private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    // Calendar.MONTH is zero-based, so July (6) becomes "07".
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).padMonth()}"
}

private fun Int.padMonth(): String = if (this < 10) "0$this" else toString()

// Formats a "year-month" string as a period label; blank input uses the current month.
private fun String.toPeriodText(): String {
    val parts = ifBlank { currentYearMonth() }.split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    // The month is not re-padded: "2023-07" gives "2023年第07期" and "2023-7" gives "2023年第7期".
    return if (year.isBlank() || month.isBlank()) "" else "${year}年第${month}期"
}

private fun compareYearMonth(left: String, right: String): Int {
    val leftParts = left.split("-")
    val rightParts = right.split("-")
    val leftYear = leftParts.getOrNull(0)?.toIntOrNull() ?: 0
    val leftMonth = leftParts.getOrNull(1)?.toIntOrNull() ?: 0
    val rightYear = rightParts.getOrNull(0)?.toIntOrNull() ?: 0
    val rightMonth = rightParts.getOrNull(1)?.toIntOrNull() ?: 0
    // Numeric comparison, so "2023-9" sorts before "2023-10", unlike a string compare. Missing
    // parts count as 0.
    return if (leftYear != rightYear) leftYear.compareTo(rightYear) else leftMonth.compareTo(rightMonth)
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins. "status" is used only when "code" is absent or unparsable, then 0.
    return this["code"].asInt(this["status"].asInt())
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).toJsonValue() }
}

private fun Any?.toJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL becomes null so callers see one kind of missing value. Nested objects
        // and arrays convert recursively.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value.toJsonValue() }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asList(): List<Any?> {
    return when (this) {
        is Collection<*> -> map { it.toJsonValue() }
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> if (isBlank()) defaultValue else this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asStringList(): List<String> {
    return asList()
        .mapNotNull { value -> value.asString().takeIf(String::isNotBlank) }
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

private fun Any?.asBalanceValue(): Any {
    return when (this) {
        // Null or nested values become "" so the field is never null.
        null, JSONObject.NULL -> ""
        is Number -> this
        is String -> this
        is Boolean -> this
        else -> ""
    }
}
