package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import org.json.JSONArray
import org.json.JSONObject

private const val ITEM_ID_ALL = 0L

// Normalizes an item id: numbers are kept, strings are trimmed (blank becomes "0"),
// booleans map to 1/0 and anything else falls back to 0.
private fun resolvePropItemId(v: Any?): Any {
    if (v == null || v == JSONObject.NULL) return ITEM_ID_ALL
    if (v is Number) return v
    if (v is String) {
        val s = v.trim()
        return if (s.isBlank()) "0" else s
    }
    if (v is Boolean) return if (v) 1L else 0L
    return ITEM_ID_ALL
}

/**
 * Null, numeric zero, blank strings and false count as empty, but the string "0" does not.
 */
private fun isItemIdEmpty(v: Any?): Boolean {
    if (v == null || v == JSONObject.NULL) return true
    if (v is Number) return v.toLong() == 0L
    if (v is String) return v.trim().isEmpty()
    if (v is Boolean) return !v
    return true
}

// Reads "code", falling back to "status" when "code" is missing or not numeric.
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"]))

private fun toMap(obj: JSONObject): Map<String, Any?> {
    val out = linkedMapOf<String, Any?>()
    obj.keys().forEachRemaining { key -> out[key] = toJsonValue(obj.opt(key)) }
    return out
}

private fun toListValue(array: JSONArray): List<Any?> {
    val out = mutableListOf<Any?>()
    for (i in 0 until array.length()) {
        out.add(toJsonValue(array.opt(i)))
    }
    return out
}

private fun toJsonValue(value: Any?): Any? = when {
    // JSONObject.NULL becomes Kotlin null, so nested values never hold the JSON sentinel.
    value == null || value == JSONObject.NULL -> null
    value is JSONObject -> toMap(value)
    value is JSONArray -> toListValue(value)
    else -> value
}

private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to toJsonValue(it.value) }
    is JSONObject -> toMap(value)
    is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
    else -> null
}

private fun asList(value: Any?): List<Any?> = when (value) {
    is Collection<*> -> value.map { toJsonValue(it) }
    is JSONArray -> toListValue(value)
    is String -> runCatching { toListValue(JSONArray(value)) }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun asString(value: Any?, default: String = ""): String = when (value) {
    null -> default
    JSONObject.NULL -> default
    is String -> value.ifBlank { default }
    is Number, is Boolean -> value.toString()
    else -> default
}

private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: default
    is Boolean -> if (value) 1L else 0L
    else -> default
}

private fun asInt(value: Any?, default: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: default
    is Boolean -> if (value) 1 else 0
    else -> default
}

private fun asFloat(value: Any?, default: Float = 0f): Float = when (value) {
    is Number -> value.toFloat()
    is String -> value.toFloatOrNull() ?: default
    is Boolean -> if (value) 1f else 0f
    else -> default
}

private fun asBoolean(value: Any?, default: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toLong() != 0L
    is String -> value.trim() == "1" || value.trim().equals("true", ignoreCase = true)
    else -> default
}

private fun asTypeIdValue(value: Any?): Any = when (value) {
    null -> 0L
    JSONObject.NULL -> 0L
    is Number -> value.toLong()
    is String -> value.ifBlank { "0" }
    is Boolean -> if (value) 1L else 0L
    else -> 0L
}

/**
 * Matches 8, "8" and "8.0"; asLong truncates, so 8.5 matches too.
 */
private fun isTypeEight(value: Any?): Boolean = asLong(value) == 8L || asString(value) == "8"

private fun asSubjectValue(value: Any?): Any = when (value) {
    null -> ""
    JSONObject.NULL -> ""
    is Number -> value
    is String -> value
    is Boolean -> value
    else -> ""
}

private fun asStringList(value: Any?): List<String> =
    asList(value).mapNotNull { item ->
        val text = asString(item)
        // Null and blank entries are dropped, so the result holds only non-blank text.
        text.takeIf { it.isNotBlank() }
    }

private fun Any?.asDisplayText(): String = when (this) {
    null, JSONObject.NULL -> ""
    is String -> this
    is Float -> numberDisplayText(this.toDouble())
    is Double -> numberDisplayText(this)
    is Number, is Boolean -> this.toString()
    else -> ""
}

// Whole numbers are shown without a fractional part; NaN and infinities become empty text.
private fun numberDisplayText(value: Double): String {
    if (!value.isFinite()) return ""
    val longValue = value.toLong()
    // Whole values print without a fraction, so 3.0 gives "3" while 2.5 stays "2.5"; values beyond
    // the Long range fail this check and keep Double formatting.
    if (value == longValue.toDouble()) {
        return longValue.toString()
    }
    return value.toString()
}
