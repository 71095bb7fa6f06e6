package cn.valrorio.book.pages.book.car.getcar

import org.json.JSONArray
import org.json.JSONObject

// This file holds one section of the Getcar screen's helper code. It contains
// functions that read loosely typed values (maps, JSON, strings, numbers and
// lists) into typed results.

private fun Any?.asGetcarMap(): Map<String, Any?>? {
    return when (val resolved = this) {
        null -> null
        is Map<*, *> -> resolved.entries.associate { (key, value) -> key.toString() to normalizeGetcarValue(value) }
        is JSONObject -> resolved.keys().asSequence().associateWith { key -> normalizeGetcarValue(resolved.opt(key)) }
        is String -> runCatching { JSONObject(resolved).asGetcarMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asGetcarEventMap(): Map<String, Any?> {
    val root = asGetcarMap().orEmpty()
    // Wrapper keys are tried in this order and the first one holding a non-empty map wins, so
    // "item" beats "data".
    listOf("item", "data", "value", "payload", "result").forEach { key ->
        root[key].asGetcarMap()?.takeIf { it.isNotEmpty() }?.let { return it }
    }
    // "data" is only reached here when it wasn't a map, such as a JSON array of records.
    val list = when (val value = normalizeGetcarValue(root["list"] ?: root["items"] ?: root["data"])) {
        is List<*> -> value
        is Array<*> -> value.toList()
        is JSONArray -> (0 until value.length()).map { index -> value.opt(index) }
        else -> emptyList()
    }
    // Only the first list entry is used; with no map-shaped entry the whole root is returned.
    return list.firstOrNull()?.asGetcarMap() ?: root
}

private fun Any?.asGetcarString(default: String = ""): String = when (val resolved = normalizeGetcarValue(this)) {
    is String -> resolved
    is Number, is Boolean -> resolved.toString()
    else -> default
}

/**
 * A Number 12.9 truncates to 12, but the string "12.9" fails parsing and yields the default.
 */
private fun Any?.asGetcarLong(default: Long = 0L): Long = when (val resolved = normalizeGetcarValue(this)) {
    is Number -> resolved.toLong()
    is String -> resolved.trim().toLongOrNull() ?: default
    is Boolean -> if (resolved) 1L else 0L
    else -> default
}

/**
 * Unrecognised strings such as "yes" give false, not the default.
 */
private fun Any?.asGetcarBoolean(default: Boolean = false): Boolean = when (val resolved = normalizeGetcarValue(this)) {
    is Boolean -> resolved
    is Number -> resolved.toInt() != 0
    is String -> when (resolved.trim().lowercase()) {
        "true", "1" -> true
        else -> false
    }
    else -> default
}

private fun Any?.asGetcarStringList(): List<String> = when (val resolved = normalizeGetcarValue(this)) {
    is List<*> -> resolved.mapNotNull { value -> value.asGetcarString().takeIf { it.isNotBlank() } }
    is Array<*> -> resolved.mapNotNull { value -> value.asGetcarString().takeIf { it.isNotBlank() } }
    is JSONArray -> (0 until resolved.length()).mapNotNull { index -> resolved.opt(index).asGetcarString().takeIf { it.isNotBlank() } }
    is String -> runCatching { JSONArray(resolved).asGetcarStringList() }.getOrElse { emptyList() }
    else -> emptyList()
}

/**
 * JSONObject.NULL becomes null so every converter treats it as missing.
 */
private fun normalizeGetcarValue(value: Any?): Any? = if (value == JSONObject.NULL) null else value
