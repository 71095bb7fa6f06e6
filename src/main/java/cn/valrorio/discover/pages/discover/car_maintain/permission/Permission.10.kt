package cn.valrorio.discover.pages.discover.car_maintain.permission

import cn.valrorio.common.services.getBookService
import org.json.JSONArray
import org.json.JSONObject

// Helpers for the permission screen: reading loosely typed map and JSON values
// and turning them into contact and member records.

private fun resolveBookId(params: Map<String, Any?>): Long {
    // A nested "data" or "params" map, when present, replaces the top-level map.
    val nested = params.asMap("data") ?: params.asMap("params")
    val source = nested ?: params
    // A missing, zero or negative bookId falls back to the current book from the book service.
    return source.asLong("bookId").takeIf { it > 0L }
        ?: getBookService().getBookId()
}

private fun Map<String, Any?>.extractContacts(): List<Map<String, Any?>> {
    val data = asMap("data")
    return data?.asRecordList("contacts").orEmpty()
}

private fun Map<String, Any?>.toMaintainPermissionContact(): MaintainPermissionContact {
    return MaintainPermissionContact(
        userId = asLong("userId"),
        name = asText("name", asText("na")),
        nickname = asText("nickname", asText("nk")),
        portraitUrl = permissionAvatarUrl(),
        role = asText("role"),
        roleName = asText("roleName", asText("rN")),
        isUseMaintain = asBoolean("isUseMaintain", asBoolean("iUM"))
    )
}

private fun Map<String, Any?>.toMaintainExternalMember(): MaintainExternalMember {
    return MaintainExternalMember(
        userId = asLong("userId"),
        nickname = asText("nickname"),
        name = asText("name"),
        portraitUrl = permissionAvatarUrl(),
        phone = asText("phone")
    )
}

private fun Map<String, Any?>.permissionAvatarUrl(): String {
    // The first non-blank value in this key order wins.
    val rawAvatar = listOf("portrait", "pt", "portraitUrl", "avatar", "avatarUrl")
        .asSequence()
        .map { key -> asText(key).trim() }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
    return normalizePermissionAvatarUrl(rawAvatar)
}

private fun normalizePermissionAvatarUrl(url: String): String {
    val value = url.trim()
    if (value.isBlank()) return ""
    // This one bare file name is served from a different host than other relative names.
    if (value == "46aeda5af72f44ba818423c6cb54799a.png") {
        return "https://www.autoledger.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
    }
    if (value.startsWith("http://") || value.startsWith("https://")) return value
    // Leading slashes are stripped so "/a.png" does not produce a double slash after the base
    // path.
    return "https://download.autoledger.example/img/" + value.trimStart('/')
}

/**
 * If both "code" and "status" are absent, the result is 0.
 */
private fun Map<String, Any?>.responseCode(): Int = asInt("code", asInt("status"))

private fun Map<String, Any?>.asMap(key: String): Map<String, Any?>? = this[key].asMap()

private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> {
        val text = trim()
        // A malformed JSON string gives null instead of throwing.
        if (text.isBlank()) null else text.runCatching { JSONObject(this).toMap() }.getOrNull()
    }
    else -> null
}

private fun Map<String, Any?>.asRecordList(key: String): List<Map<String, Any?>> = this[key].asRecordList()

private fun Any?.asRecordList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> buildList {
        for (index in 0 until length()) {
            // Elements that are not objects are dropped, so indexes do not line up with the source
            // array.
            opt(index).asMap()?.let(::add)
        }
    }
    is String -> runCatching { JSONArray(this).asRecordList() }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> buildList {
        for (index in 0 until value.length()) {
            add(normalizeJsonValue(value.opt(index)))
        }
    }
    else -> value
}

/**
 * Nested maps and lists give defaultValue, not their toString form.
 */
private fun Map<String, Any?>.asText(key: String, defaultValue: String = ""): String = when (val value = this[key]) {
    null, JSONObject.NULL -> defaultValue
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

private fun Map<String, Any?>.asLong(key: String, defaultValue: Long = 0L): Long = this[key].asLong(defaultValue)

/**
 * Decimal strings are truncated, so "12.9" gives 12. A blank or non-numeric string gives
 * defaultValue.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun Map<String, Any?>.asInt(key: String, defaultValue: Int = 0): Int = this[key].asInt(defaultValue)

/**
 * A Long outside the Int range wraps under toInt rather than being clamped.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

private fun Map<String, Any?>.asBoolean(key: String, defaultValue: Boolean = false): Boolean = this[key].asBoolean(defaultValue)

/**
 * Any string other than "true", "1" or "yes" gives false, not defaultValue, so "" or "no" is
 * false. A Number is truncated first, so 0.5 is false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> trim().lowercase() in setOf("true", "1", "yes")
    else -> defaultValue
}
