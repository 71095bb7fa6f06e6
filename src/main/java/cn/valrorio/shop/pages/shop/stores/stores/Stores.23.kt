package cn.valrorio.shop.pages.shop.stores.stores

import cn.valrorio.common.models.BusinessServiceItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts an already-built item or anything asMap can read. itemName falls back to "name", and
 * missing fields become "", 0 and false.
 */
private fun Any?.asBusinessServiceItemOrNull(): BusinessServiceItem? {
    if (this is BusinessServiceItem) return this
    val map = asMap() ?: return null
    return BusinessServiceItem(
        itemName = map["itemName"].asString(map["name"].asString()),
        sortIndex = map["sortIndex"].asInt(),
        selected = map["selected"].asBoolean()
    )
}

/**
 * "code" wins. "status" is read only when "code" is absent or a non-numeric string, and the result
 * is 0 when neither parses.
 */
private fun Map<String, Any?>.responseCode(): Int {
    val first = this["code"]
    return first.asInt(this["status"].asInt())
}

private fun Any?.asMap(): Map<String, Any?>? = when (val value = this) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

/**
 * Elements that are not maps are dropped, and a string that is not a JSON array gives an empty
 * list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> = when (val value = this) {
    is List<*> -> value.mapNotNull { it.asMap() }
    is JSONArray -> (0 until value.length()).mapNotNull { index -> value.opt(index).asMap() }
    is String -> runCatching { JSONArray(value).let { array -> array.asMapList() } }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun Any?.asString(defaultValue: String = ""): String = when (val value = this) {
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

/**
 * Numbers truncate toward zero (3.9 gives 3), but the string "3.9" fails toIntOrNull and yields
 * the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (val value = this) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
}

private fun Any?.asLong(defaultValue: Long = 0L): Long = when (val value = this) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
}

/**
 * Unlike asInt and asLong, a Boolean falls to the default here.
 */
private fun Any?.asDouble(defaultValue: Double = 0.0): Double = when (val value = this) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull() ?: defaultValue
    else -> defaultValue
}

// Text values also accept the Chinese words for "yes" and "on"
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (val value = this) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value == "true" || value == "1" || value == "是" || value == "开启"
    else -> defaultValue
}

// A string that is not a JSON array becomes a single-item list
private fun Any?.asStringList(): List<String> = when (val value = this) {
    is List<*> -> value.mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
    is JSONArray -> (0 until value.length()).mapNotNull { index -> value.opt(index).asString().takeIf { it.isNotBlank() } }
    is String -> value.trim().let { trimmed ->
        if (trimmed.isBlank()) emptyList() else runCatching { JSONArray(trimmed).asStringList() }.getOrElse { listOf(trimmed) }
    }
    else -> emptyList()
}

private fun Any?.asAnyList(): List<Any> = when (val value = this) {
    is List<*> -> value.filterNotNull()
    is JSONArray -> (0 until value.length()).mapNotNull { index -> value.opt(index).takeUnless { it == JSONObject.NULL } }
    else -> emptyList()
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        val raw = opt(key)
        // JSONObject.NULL becomes Kotlin null so the as* defaults apply to it.
        result[key] = if (raw == JSONObject.NULL) null else raw
    }
    return result
}
