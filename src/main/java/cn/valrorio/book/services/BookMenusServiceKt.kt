/*
 * Turns loosely typed response values into Kotlin maps, lists, ints, strings and booleans,
 * returning defaults or null instead of throwing. Those values can be maps, org.json objects or
 * arrays, JSON text, numbers or booleans. The key accessors read fixed fields from a response map
 * and delegate to the as* converters. Those converters rely on the JSONObject.toMap extension to
 * flatten org.json trees.
 */
@file:JvmName("BookMenusServiceKt")

package cn.valrorio.book.services

import org.json.JSONArray
import org.json.JSONObject

val menusService = BookMenusService.getInstance()

// Prefers "code" and falls back to "status" when "code" is missing or not numeric.
@Suppress("UNCHECKED_CAST")
internal fun responseCode(map: Map<String, Any?>): Int {
    // For example, {"code":"abc","status":404} gives asInt("abc", 404) = 404, and a map with
    // neither key gives 0.
    return asInt(map["code"], asInt(map["status"], 0))
}

@Suppress("UNCHECKED_CAST")
internal fun mapValue(map: Map<String, Any?>, key: String): Map<String, Any?>? {
    return asMap(map[key])
}

internal fun messageText(map: Map<String, Any?>, defaultValue: String): String {
    return asString(map["msg"], defaultValue)
}

@Suppress("UNCHECKED_CAST")
internal fun listValue(map: Map<String, Any?>, key: String): List<Map<String, Any?>> {
    // A missing, non-list or unparseable value yields an empty list, and elements that cannot
    // become maps are dropped.
    return asMapListOrNull(map[key]).orEmpty()
}

internal fun asInt(value: Any?, defaultValue: Int = 0): Int {
    // Numbers truncate (12.9 gives 12), strings must parse as whole integers ("12.5" gives
    // defaultValue), and booleans become 1 or 0.
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

internal fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

internal fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    // String matching is trimmed and case-insensitive, so " TRUE " is true, while other text such
    // as "yes" falls back to defaultValue.
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

@Suppress("UNCHECKED_CAST")
internal fun asMap(value: Any?): Map<String, Any?>? {
    // Maps are cast without checking key types, and text that is not a valid JSON object gives
    // null.
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

private fun asMapListOrNull(value: Any?): List<Map<String, Any?>>? {
    // JSON array text is parsed and then passed back through the JSONArray branch by recursion.
    return when (value) {
        is List<*> -> value.mapNotNull(::asMap)
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            asMap(value.opt(index))
        }
        is String -> runCatching { JSONArray(value) }.getOrNull()?.let { asMapListOrNull(it) }
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        val value = opt(key)
        result[key] = when (value) {
            // Top-level JSONObject.NULL becomes null, but array elements keep their org.json
            // values, including NULL and nested JSONObjects.
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> (0 until value.length()).map { index -> value.opt(index) }
            else -> value
        }
    }
    return result
}
