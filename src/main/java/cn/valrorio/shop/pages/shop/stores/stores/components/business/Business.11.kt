package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.BusinessServiceItem
import cn.valrorio.common.models.Shop
import org.json.JSONArray
import org.json.JSONObject

// This part of the file holds the JSON-reading helpers: each one turns a loosely typed
// value (a list, JSON array, JSON object, string, number or boolean) into a typed value,
// falling back to a default when the value cannot be read. It also has three small
// callbacks that store a value into a state holder.
private fun asBusinessServiceList(value: Any?): List<BusinessServiceItem> {
    // Unlike asStringList, a string that does not parse as a JSON array gives an empty list, and
    // unreadable entries are dropped.
    return when (value) {
        is List<*> -> value.mapNotNull(::asBusinessServiceItemOrNull)
        is JSONArray -> (0 until value.length()).mapNotNull { asBusinessServiceItemOrNull(value.opt(it)) }
        is String -> value.trim()
            .takeIf { it.isNotEmpty() }
            ?.let { raw ->
                runCatching { asBusinessServiceList(JSONArray(raw)) }.getOrDefault(emptyList())
            }
            .orEmpty()
        else -> emptyList()
    }
}

private fun asBusinessServiceItemOrNull(value: Any?): BusinessServiceItem? {
    if (value is BusinessServiceItem) return value
    val itemMap = asMap(value) ?: return null
    // The name falls back to the "name" key, then to ""; a missing sortIndex or selected reads as
    // 0 or false.
    return BusinessServiceItem(
        itemName = asString(itemMap["itemName"], asString(itemMap["name"])),
        sortIndex = asInt(itemMap["sortIndex"]),
        selected = asBoolean(itemMap["selected"])
    )
}

private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { asString(it).takeIf(String::isNotBlank) }
        is JSONArray -> (0 until value.length())
            .mapNotNull { asString(value.opt(it)).takeIf(String::isNotBlank) }
        is String -> {
            // Text that is not a JSON array is kept whole as one entry, so "a,b" yields ["a,b"]; a
            // parsed array drops blank and non-scalar items.
            val raw = value.trim()
            if (raw.isEmpty()) {
                emptyList()
            } else {
                runCatching {
                    val jsonArray = JSONArray(raw)
                    (0 until jsonArray.length())
                        .mapNotNull { asString(jsonArray.opt(it)).takeIf(String::isNotBlank) }
                }.getOrElse { listOf(raw) }
            }
        }
        else -> emptyList()
    }
}

private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> {
            // Keys are stringified, so a null key becomes "null"; if two keys share a string form,
            // the later entry wins.
            value.entries.associate { it.key.toString() to it.value }
        }
        is JSONObject -> {
            toMap(value)
        }
        is String -> {
            // Blank or malformed JSON text reads as no map rather than an error.
            val raw = value.trim().takeIf(String::isNotEmpty) ?: return null
            runCatching {
                toMap(JSONObject(raw))
            }.getOrNull()
        }
        else -> null
    }
}

// Copies a JSON object into a map, turning JSONObject.NULL values into null.
private fun toMap(jsonObject: JSONObject): Map<String, Any?> {
    return buildMap {
        val iterator = jsonObject.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            put(key, jsonObject.opt(key).takeUnless { it == JSONObject.NULL })
        }
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    // Lists, maps and JSON objects fall back to the default rather than being converted.
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * A string like "3.9" fails toIntOrNull, then parses as a double and truncates to 3; "-2.7" gives
 * -2.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
            ?: value.trim().toDoubleOrNull()?.toInt()
            ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull() ?: defaultValue
        is Boolean -> if (value) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * Numbers are truncated before the zero test, so 0.5 reads as false while 2 reads as true.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            // Any non-blank text other than the listed "off" words counts as true.
            when (value.trim().lowercase()) {
                "0", "false", "否", "关闭" -> false
                "" -> defaultValue
                else -> true
            }
        }
        else -> defaultValue
    }
}

private fun setShop(state: MutableState<Shop>, shop: Shop) {
    state.value = shop
}

private fun setContacts(state: MutableState<List<BusinessContactModel>>, contacts: List<BusinessContactModel>) {
    state.value = contacts
}

private fun setText(state: MutableState<String>, text: String) {
    state.value = text
}
