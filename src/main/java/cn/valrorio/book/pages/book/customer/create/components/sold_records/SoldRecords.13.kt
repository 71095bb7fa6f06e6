package cn.valrorio.book.pages.book.customer.create.components.sold_records

import org.json.JSONArray
import org.json.JSONObject

private fun Any?.asMap(): Map<String, Any?>? = when {
    // org.json marks JSON null with the JSONObject.NULL sentinel, not Kotlin null, so both are
    // checked.
    this == null || this == JSONObject.NULL -> null
    // Keys are stringified, so a null key becomes "null"; if two keys stringify alike, the later
    // entry wins.
    this is Map<*, *> -> entries.associate { (key, value) -> "$key" to normalizeJsonValue(value) }
    this is JSONObject -> toMapValue()
    // Unparseable text gives null instead of throwing.
    this is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
    else -> null
}

private fun Any?.asRecordList(): List<Map<String, Any?>> = when {
    this == null || this == JSONObject.NULL -> emptyList()
    // Elements that cannot become a map are dropped, so the result may be shorter than the input.
    this is JSONArray -> toListValue().mapNotNull(Any?::asMap)
    this is List<*> -> mapNotNull(Any?::asMap)
    this is Array<*> -> mapNotNull(Any?::asMap)
    this is String -> runCatching { JSONArray(this).toListValue().mapNotNull(Any?::asMap) }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun Any?.asValueList(): List<Any?> = when {
    this == null || this == JSONObject.NULL -> emptyList()
    this is JSONArray -> toListValue()
    this is List<*> -> this
    this is Array<*> -> toList()
    this is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun Any?.asString(defaultValue: String = ""): String = when {
    this == null || this == JSONObject.NULL -> defaultValue
    this is String -> this
    this is Number -> toString()
    this is Boolean -> toString()
    else -> defaultValue
}

private fun Any?.asLong(defaultValue: Long = 0L): Long = when {
    this == null || this == JSONObject.NULL -> defaultValue
    this is Number -> toLong()
    // A decimal string such as "3.5" fails toLongOrNull and gives the default, while the number
    // 3.5 truncates to 3.
    this is String -> trim().toLongOrNull() ?: defaultValue
    this is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun Any?.asInt(defaultValue: Int = 0): Int = when {
    this == null || this == JSONObject.NULL -> defaultValue
    // toInt truncates toward zero (2.9 becomes 2), and a Long beyond the Int range wraps instead
    // of clamping.
    this is Number -> toInt()
    this is String -> trim().toIntOrNull() ?: defaultValue
    this is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double = when {
    this == null || this == JSONObject.NULL -> defaultValue
    this is Number -> toDouble()
    this is String -> trim().toDoubleOrNull() ?: defaultValue
    this is Boolean -> if (this) 1.0 else 0.0
    else -> defaultValue
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when {
    this == null || this == JSONObject.NULL -> defaultValue
    this is Boolean -> this
    // The value is truncated to Int first, so 0.5 counts as false, not true.
    this is Number -> toInt() != 0
    this is String -> when (trim().lowercase()) {
        "1", "true", "yes", "on", "\u5df2\u5f00\u542f", "\u662f" -> true
        "0", "false", "no", "off", "\u672a\u5f00\u542f", "\u5426" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map.put(key, normalizeJsonValue(opt(key)))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index ->
    normalizeJsonValue(opt(index))
}

// Turns nested JSONObject/JSONArray values into plain maps and lists; JSONObject.NULL becomes null.
private fun normalizeJsonValue(value: Any?): Any? = when {
    value == null || value == JSONObject.NULL -> null
    value is JSONObject -> value.toMapValue()
    value is JSONArray -> value.toListValue()
    else -> value
}
