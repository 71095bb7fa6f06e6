package cn.valrorio.book.pages.book.statistics.investment.details

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Accepts lists, arrays, JSON arrays or JSON array text; unparsable text yields an empty list.
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Strings try an integer parse first, then a decimal parse truncated toward zero, so "12.9" gives
 * 12 and "-3.7" gives -3.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

/**
 * Commas are stripped before parsing, so "1,234.5" gives 1234.5; any other text falls back to the
 * default.
 */
private fun Any?.asDouble(defaultValue: Double = 0.0): Double = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Number -> toDouble()
    is String -> trim().replace(",", "").toDoubleOrNull() ?: defaultValue
    is Boolean -> if (this) 1.0 else 0.0
    else -> defaultValue
}

/**
 * Only "1", "true", "yes" or "是" (case-insensitive, trimmed) count as true; a blank string keeps
 * the default, and any other text is false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase(Locale.ROOT)) {
        "1", "true", "yes", "是" -> true
        "" -> defaultValue
        else -> false
    }
    else -> defaultValue
}

/**
 * Locale.US fixes the separators: 1234.567 formats as "1,234.57", and 5.0 as "5" because trailing
 * zero decimals are dropped.
 */
private fun Double.formatAmount(): String =
    DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(this)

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
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result.add(opt(index).toJsonValue())
    }
    return result
}

/**
 * JSONObject.NULL becomes null and nested objects and arrays convert recursively, so callers only
 * ever see Maps, Lists and plain values.
 */
private fun Any?.toJsonValue(): Any? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}
