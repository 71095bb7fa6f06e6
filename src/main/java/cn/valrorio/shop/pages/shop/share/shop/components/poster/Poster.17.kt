package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.runtime.State
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopUinfo
import org.json.JSONObject

// Helpers that read loosely typed values from JSON objects, JSON strings or maps into shops,
// maps and primitive types.

private fun Any?.asShopOrNull(): Shop? {
    if (this is Shop) return this
    val raw = this.asMap() ?: return null
    // A missing or unreadable "uinfo" still builds a shop, with every user field at its default.
    val uinfo = raw["uinfo"].asMap() ?: emptyMap()
    return Shop(
        uinfo = ShopUinfo(
            wx = uinfo["wx"]?.asStringValue().orEmpty(),
            phone = uinfo["phone"]?.asStringValue().orEmpty(),
            portraitUrl = uinfo["portraitUrl"]?.asStringValue().orEmpty(),
            nickname = uinfo["nickname"]?.asStringValue().orEmpty(),
            userId = uinfo["userId"]?.asIntValue() ?: 0,
        ),
        storeId = raw["storeId"]?.asIntValue() ?: 0,
        storeName = raw["storeName"]?.asStringValue().orEmpty(),
        storePortrait = raw["storePortrait"]?.asStringValue().orEmpty(),
        storeOwner = raw["storeOwner"]?.asIntValue() ?: 0,
        market = raw["market"]?.asBooleanValue() ?: false,
        marketShop = raw["marketShop"]?.asBooleanValue() ?: false,
    )
}

// "code" wins; "status" is the fallback when "code" can't be read as a number.
private fun Map<String, Any?>.responseCode(): Int = this["code"].asIntValue(this["status"].asIntValue())

/**
 * Keys are turned into strings, so keys that become the same string keep only the last value. A
 * blank or unparseable string gives null rather than throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (val value = this) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> value.entries.associate { "${it.key}" to it.value }
    is JSONObject -> value.toMap()
    is String -> {
        val text = value.trim()
        if (text.isEmpty()) null else runCatching { JSONObject(text).toMap() }.getOrNull()
    }
    else -> null
}

private fun JSONObject.toMap(): Map<String, Any?> = buildMap {
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        put(key, optValue(key))
    }
}

/**
 * JSONObject.NULL becomes Kotlin null, so callers need only check for null. Nested objects stay
 * JSONObject and are converted later by asMap.
 */
private fun JSONObject.optValue(key: String): Any? {
    if (!has(key)) return null
    val raw = opt(key)
    return if (raw == JSONObject.NULL) null else raw
}

/**
 * A decimal string is truncated, so "12.7" gives 12. A blank or non-numeric string gives the
 * default, and true and false give 1 and 0.
 */
private fun Any?.asIntValue(default: Int = 0): Int = when (val value = this) {
    null, JSONObject.NULL -> default
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: value.trim().toDoubleOrNull()?.toInt() ?: default
    is Boolean -> if (value) 1 else 0
    else -> default
}

private fun Any?.asLongValue(default: Long = 0L): Long = when (val value = this) {
    null, JSONObject.NULL -> default
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: value.trim().toDoubleOrNull()?.toLong() ?: default
    is Boolean -> if (value) 1L else 0L
    else -> default
}

/**
 * Maps, arrays and other objects give the default instead of their toString text.
 */
private fun Any?.asStringValue(default: String = ""): String = when (val value = this) {
    null, JSONObject.NULL -> default
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
}

/**
 * Numbers count as true when nonzero after truncation to Int, so 0.5 reads as false. Strings
 * outside both lists fall back to the default rather than failing.
 */
private fun Any?.asBooleanValue(default: Boolean = false): Boolean = when (val value = this) {
    null, JSONObject.NULL -> default
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "1", "true", "y", "yes", "是", "开启" -> true
        "0", "false", "n", "no", "否", "关闭" -> false
        else -> default
    }
    else -> default
}

private fun State<Boolean>.readBooleanState(): Boolean = value
