package cn.valrorio.book.pages.book.common.sold

import org.json.JSONArray
import org.json.JSONObject

// JSON and reflection conversion helpers for loosely typed values.

private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v.toJsonValue() }
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
        is Number, is Boolean, is CharSequence -> null
        else -> value.toFieldMap()
    }
}

private fun asLongList(value: Any?): List<Long> {
    if (value == null || value == JSONObject.NULL) return emptyList()
    return when (value) {
        is JSONArray -> value.toListValue().mapNotNull { asLong(it, 0L).takeIf { id -> id > 0 } }
        is Collection<*> -> value.mapNotNull { asLong(it, 0L).takeIf { id -> id > 0 } }
        is Array<*> -> value.mapNotNull { asLong(it, 0L).takeIf { id -> id > 0 } }
        is String -> runCatching {
            // Entries that are zero, negative or not whole numbers are dropped, and a string that
            // is not a JSON array gives an empty list.
            JSONArray(value.trim()).toListValue().mapNotNull { asLong(it, 0L).takeIf { id -> id > 0 } }
        }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun asString(value: Any?, default: String = ""): String = when (value) {
    null, JSONObject.NULL -> default
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
}

/**
 * A numeric string with a fraction, such as "12.5", falls back to the default, while the Number
 * 12.9 becomes 12.
 */
private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    null, JSONObject.NULL -> default
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: default
    else -> default
}

/**
 * Numbers are truncated first, so 0.5 reads as false. Strings match case-insensitively.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean = when (value) {
    null, JSONObject.NULL -> default
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.lowercase()) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> default
    }
    else -> default
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index ->
    opt(index).toJsonValue()
}

/**
 * Converts nested JSON containers recursively and turns JSONObject.NULL into null.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    JSONObject.NULL -> null
    is JSONObject -> toMapValue()
    is JSONArray -> toListValue()
    else -> this
}

/**
 * Reads only fields declared on this class, not inherited ones; any field that throws on access is
 * silently left out of the map.
 */
private fun Any.toFieldMap(): Map<String, Any?>? {
    val fields = javaClass.declaredFields.filter { field ->
        !field.isSynthetic && !java.lang.reflect.Modifier.isStatic(field.modifiers) && field.name != "Companion"
    }
    if (fields.isEmpty()) return null
    return buildMap {
        for (field in fields) {
            runCatching {
                field.isAccessible = true
                put(field.name, field.get(this@toFieldMap).toJsonValue())
            }
        }
    }
}
