package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

private fun Any?.asRecord(): Map<String, Any?>? =
    when (this) {
        // JSONObject.NULL counts as absent. Text that is not a JSON object gives null rather than
        // throwing.
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMapValue(this)
        is String -> runCatching { toMapValue(JSONObject(trim())) }.getOrNull()
        else -> null
    }

private fun Any?.asAnyList(): List<Any?> =
    when (this) {
        null, JSONObject.NULL -> emptyList()
        is List<*> -> this
        is JSONArray -> toListValue(this)
        is String -> {
            val trimmed = trim()
            if (trimmed.isEmpty()) {
                emptyList()
            } else {
                // Text is tried as a JSON array first. Only if that fails is it read as an object
                // whose list sits under "data" or "list". Text that parses as neither gives an
                // empty list.
                val arrayValue = runCatching { toListValue(JSONArray(trimmed)) }.getOrNull()
                if (arrayValue != null) {
                    arrayValue
                } else {
                    runCatching { toMapValue(JSONObject(trimmed)) }.getOrNull()?.nestedListValue() ?: emptyList()
                }
            }
        }
        else -> asRecord()?.nestedListValue() ?: emptyList()
    }

// A list wrapped in an object is looked up under "data" first, then "list".
private fun Map<String, Any?>.nestedListValue(): List<Any?> {
    val dataList = this["data"].asAnyList()
    // An empty "data" list counts as absent, so a non-empty "list" can still be returned.
    if (dataList.isNotEmpty()) return dataList
    val listValue = this["list"].asAnyList()
    if (listValue.isNotEmpty()) return listValue
    return emptyList()
}

/**
 * Maps, lists and other objects give the default rather than their toString().
 */
private fun Any?.asText(defaultValue: String = ""): String =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        else -> if (this is Number || this is Boolean) toString() else defaultValue
    }

private fun Any?.asLong(defaultValue: Long = 0L): Long =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Long -> this
        is Int -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }

/**
 * Fractional numbers are truncated, so 3.9 gives 3.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }

/**
 * Thousands separators are stripped before parsing, so "1,234.50" gives 1234.5.
 */
internal fun Any?.asDouble(defaultValue: Double = 0.0): Double =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Double -> this
        is Number -> toDouble()
        is String -> trim().replace(",", "").toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }

/**
 * Unrecognised text gives false, not the default. Only null and non-scalar values fall back to the
 * default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes" -> true
            else -> false
        }
        else -> defaultValue
    }

private fun toMapValue(value: JSONObject): Map<String, Any?> =
    buildMap {
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, value.opt(key).toJsonValue())
        }
    }

private fun toListValue(value: JSONArray): List<Any?> =
    buildList(value.length()) {
        for (index in 0 until value.length()) {
            add(value.opt(index).toJsonValue())
        }
    }

/**
 * Nested objects and arrays become maps and lists all the way down, and JSON null becomes Kotlin
 * null.
 */
private fun Any?.toJsonValue(): Any? =
    when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMapValue(this)
        is JSONArray -> toListValue(this)
        else -> this
    }

private fun MutableState<SelectListRouteState>.update(value: SelectListRouteState) {
    this.value = value
}

private fun MutableState<List<SelectListFapiaoItem>>.update(value: List<SelectListFapiaoItem>) {
    this.value = value
}

private fun MutableIntState.update(value: Int) {
    this.intValue = value
}

private fun MutableState<String>.update(value: String) {
    this.value = value
}
