package cn.valrorio.book.pages.book.manage.contacts.contacts

import org.json.JSONArray
import org.json.JSONObject

// Lenient conversions of loosely typed JSON values (Map, JSONObject, String, Number, Boolean).

private fun Any?.asMap(): Map<String, Any?>? {
    // JSONObject.NULL, org.json's JSON null, counts as missing.
    if (this == null || this === JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> this.toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    if (this == null || this === JSONObject.NULL) return default
    // Text must be a whole number: "12.5" gives the default, but the Number 12.5 gives 12.
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

private fun Any?.asString(default: String = ""): String {
    if (this == null || this === JSONObject.NULL) return default
    return when (this) {
        is String -> this
        else -> toString()
    }
}

private fun Any?.asBoolean(default: Boolean = false): Boolean {
    if (this == null || this === JSONObject.NULL) return default
    // Numbers truncate first, so 0.5 reads as false.
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val value = trim()
            // Blank text gives the default; other unlisted text, such as "no", counts as true.
            when {
                value.isBlank() -> default
                // "0", "false" and the words for no / closed / not activated count as false
                value == "0" || value.equals("false", ignoreCase = true) || value == "否" || value == "关闭" || value == "未开通" -> false
                else -> true
            }
        }
        is Map<*, *> -> isNotEmpty()
        is JSONObject -> length() > 0
        else -> default
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Array elements are kept as raw org.json values; only direct object members are
        // converted.
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> List(value.length()) { index -> value.opt(index) }
            else -> value
        }
    }
    return result
}
