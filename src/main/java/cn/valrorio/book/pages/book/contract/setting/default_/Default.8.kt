package cn.valrorio.book.pages.book.contract.setting.default_

import org.json.JSONArray
import org.json.JSONObject

// Helpers that read loosely typed values, such as parsed JSON, as strings, numbers,
// booleans, maps and lists.

private fun Any?.asDefaultString(defaultValue: String = ""): String = when (this) {
    // JSONObject.NULL is the JSON null marker, not Kotlin null, so it gets the default too.
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number -> toString()
    is Boolean -> toString()
    else -> defaultValue
}

/**
 * Strings are read as Double and truncated toward zero, so "12.9" gives 12 and "-3.7" gives -3.
 */
private fun Any?.asDefaultLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> trim().toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * The Long is narrowed by dropping high bits, so 4294967297 becomes 1.
 */
private fun Any?.asDefaultInt(defaultValue: Int = 0): Int = asDefaultLong(defaultValue.toLong()).toInt()

private fun Any?.asDefaultBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toLong() != 0L
    is String -> when (trim().lowercase()) {
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

private fun Any?.asDefaultMap(): Map<String, Any?>? = when (this) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> linkedMapOf<String, Any?>().apply {
        this@asDefaultMap.forEach { (key, value) ->
            if (key is String) put(key, value.normalizeDefaultValue())
        }
    }
    is JSONObject -> toDefaultMap()
    is String -> trim().takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it).toDefaultMap() }.getOrNull() }
    else -> null
}

private fun Any?.asDefaultList(): List<Any?> = when (this) {
    is List<*> -> map { it.normalizeDefaultValue() }
    is JSONArray -> toDefaultList()
    is String -> trim().takeIf { it.isNotBlank() }?.let { raw ->
        runCatching { JSONArray(raw).toDefaultList() }.getOrElse { emptyList() }
    } ?: emptyList()
    else -> {
        // A list may arrive wrapped in an object under "list", "data" or "rows".
        val body = asDefaultMap().orEmpty()
        // "list" is checked before "data" and "rows". A key holding some other type, such as a
        // map, is skipped.
        when {
            body["list"] is List<*> || body["list"] is JSONArray || body["list"] is String -> body["list"].asDefaultList()
            body["data"] is List<*> || body["data"] is JSONArray || body["data"] is String -> body["data"].asDefaultList()
            body["rows"] is List<*> || body["rows"] is JSONArray || body["rows"] is String -> body["rows"].asDefaultList()
            // An object with no wrapper key becomes a one-item list.
            body.isNotEmpty() -> listOf(body)
            else -> emptyList()
        }
    }
}

private fun Any?.asDefaultStringList(): List<String> = asDefaultList().mapNotNull {
    it.asDefaultString().trim().takeIf(String::isNotBlank)
}

private fun Any?.asDefaultMapList(): List<Map<String, Any?>> {
    val list = asDefaultList().mapNotNull { it.asDefaultMap() }
    if (list.isNotEmpty()) return list
    val body = asDefaultMap()
    // If a wrapper is found but gives no maps, the keys are retried with "data" first.
    listOf("data", "list", "rows").forEach { key ->
        if (body?.get(key).asDefaultList().isNotEmpty()) {
            return body?.get(key).asDefaultList().mapNotNull { it.asDefaultMap() }
        }
    }
    // {"list": []} comes back as [{"list": []}].
    return body?.let { listOf(it) }.orEmpty()
}

private fun JSONObject.toDefaultMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    for (key in keys()) map[key] = opt(key).normalizeDefaultValue()
    return map
}

private fun JSONArray.toDefaultList(): List<Any?> = buildList {
    for (index in 0 until length()) add(opt(index).normalizeDefaultValue())
}

/**
 * Converts nested JSON containers to Kotlin maps and lists at every depth. Map entries whose key
 * isn't a String are dropped.
 */
private fun Any?.normalizeDefaultValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toDefaultMap()
    is JSONArray -> toDefaultList()
    is Map<*, *> -> linkedMapOf<String, Any?>().apply {
        this@normalizeDefaultValue.forEach { (key, value) ->
            if (key is String) put(key, value.normalizeDefaultValue())
        }
    }
    is List<*> -> map { it.normalizeDefaultValue() }
    else -> this
}

private fun Map<String, Any?>.deepDefaultCopyMap(): Map<String, Any?> = mapValues { (_, value) ->
    value.normalizeDefaultValue()
}
