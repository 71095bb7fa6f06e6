package cn.valrorio.shop.pages.shop.manage.contacts.info

import org.json.JSONArray
import org.json.JSONObject

private fun parseContactInfo(raw: Any?): ContactInfoModel {
    val map = raw.asMap() ?: return ContactInfoModel()
    return ContactInfoModel(
        userId = map["userId"].asLong(),
        name = map["name"].asString(),
        nickname = map["nickname"].asString(),
        phone = map["phone"].asString(),
        // Falls back to "portraitUrl" when "portrait" is absent or not a scalar
        portraitUrl = map["portrait"].asString(map["portraitUrl"].asString()),
        role = map["role"].asString(),
        roleName = map["roleName"].asString(),
        createTime = map["createTime"].asString(),
        time = map["time"].asString()
    )
}

internal fun Map<String, Any?>.responseCode(): Int {
    // "code" wins over "status" whenever its key is present, even if non-numeric. Neither key
    // gives 0. toInt keeps only the low 32 bits.
    return (this["code"] ?: this["status"]).asLong().toInt()
}

internal fun Map<String, Any?>.responseMsg(fallback: String): String {
    // A blank or whitespace-only "msg" also yields the fallback.
    return this["msg"].asString(fallback).ifBlank { fallback }
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * JSON nulls become Kotlin null for callers reading the map.
 */
private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key -> opt(key).takeUnless { it == JSONObject.NULL } }

private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asMap() }
    else -> emptyList()
}

private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> default
        is Long -> this
        is Int -> toLong()
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}
