package cn.valrorio.book.pages.book.attendance.attendance

import org.json.JSONArray
import org.json.JSONObject

// Private helpers of the attendance page: readers that pull typed values out of loosely typed
// maps, and JSON-to-Kotlin conversion.
private fun Map<String, Any?>.firstString(vararg keys: String): String {
    for (key in keys) {
        val value = this[key].asString()
        // Blank values count as missing, so later keys act as fallbacks; the result is "" when all
        // are blank.
        if (value.isNotBlank()) return value
    }
    return ""
}

private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    for (key in keys) {
        // Long.MIN_VALUE marks a missing or unparsable value so the next key is tried; a stored
        // Long.MIN_VALUE is skipped the same way, and the result is 0 when no key yields a number.
        val value = this[key].asLong(Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

private fun Map<String, Any?>.firstBoolean(vararg keys: String): Boolean {
    for (key in keys) {
        // Only a null or absent entry moves on to the next key; the first present value decides,
        // so a stored false or "0" stops the search.
        val value = this[key] ?: continue
        return value.asBoolean()
    }
    return false
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value.normalizeJsonValue() }
        is JSONObject -> toMapValue()
        is String -> trim().takeIf { it.isNotEmpty() }?.let {
            // Blank or malformed JSON text yields null rather than throwing.
            runCatching { JSONObject(it).toMapValue() }.getOrNull()
        }

        else -> null
    }
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                opt(index).asMap()?.let(::add)
            }
        }

        is String -> trim().takeIf { it.isNotEmpty() }?.let {
            runCatching {
                // A string holding an object is read as a wrapper whose "list" field carries the
                // rows; malformed JSON gives an empty list, not an exception.
                if (it.startsWith("[")) JSONArray(it).asMapList() else JSONObject(it).toMapValue()["list"].asMapList()
            }.getOrDefault(emptyList())
        }.orEmpty()

        else -> emptyList()
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    return buildMap {
        keys().forEach { key ->
            put(key, opt(key).normalizeJsonValue())
        }
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(opt(index).normalizeJsonValue())
        }
    }
}

/**
 * JSONObject.NULL becomes a real null and nested objects and arrays become maps and lists, so the
 * readers above see only Kotlin types.
 */
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMapValue()
        is JSONArray -> toListValue()
        else -> this
    }
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

private fun Any?.asBoolean(): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase() in setOf("1", "true", "yes", "on", "开启")
        else -> false
    }
}
