package cn.valrorio.discover.pages.discover.battery_report.permission

import org.json.JSONArray
import org.json.JSONObject

/**
 * Full keys win over the short aliases even when present but empty, since asText returns an empty
 * string as is.
 */
private fun Map<String, Any?>.toBatteryPermissionContact(): BatteryPermissionContact {
    return BatteryPermissionContact(
        userId = this["userId"].asLong(),
        name = this["name"].asText(this["na"].asText()),
        nickname = this["nickname"].asText(this["nk"].asText()),
        avatarUrl = permissionAvatarUrl(),
        role = this["role"].asText(),
        roleName = this["roleName"].asText(this["rN"].asText()),
        isUseBattery = this["isUseBattery"].asBoolean(this["iUB"].asBoolean())
    )
}

private fun Map<String, Any?>.toBatteryExternalMember(): BatteryExternalMember {
    return BatteryExternalMember(
        userId = this["userId"].asLong(),
        nickname = this["nickname"].asText(),
        name = this["name"].asText(),
        avatarUrl = permissionAvatarUrl(),
        phone = this["phone"].asText()
    )
}

private fun Map<String, Any?>.permissionAvatarUrl(): String {
    // The first non-blank value in this key order wins; numbers count as text.
    val raw = listOf(
        this["portrait"],
        this["pt"],
        this["portraitUrl"],
        this["avatar"],
        this["avatarUrl"]
    )
        .mapNotNull { it.asText().trim().takeIf(String::isNotBlank) }
        .firstOrNull()
        .orEmpty()
    return normalizePermissionAvatarUrl(raw)
}

// Relative paths are resolved against the image host; absolute URLs pass through.
private fun normalizePermissionAvatarUrl(url: String): String {
    val value = url.trim()
    if (value.isBlank()) return ""
    if (value == "46aeda5af72f44ba818423c6cb54799a.png") {
        return "https://www.sample-host.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
    }
    if (value.startsWith("http://") || value.startsWith("https://")) return value
    // Leading slashes are dropped, so "/a/b.png" becomes ".../img/a/b.png" with no double slash.
    return "https://download.sample-host.example/img/${value.trimStart('/')}"
}

/**
 * "code" wins, then "status"; 0 when both are missing or unparseable.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> trim().takeIf { it.isNotBlank() }?.let {
            // Blank or malformed JSON yields null instead of throwing.
            runCatching { JSONObject(it).toMap() }.getOrNull()
        }
        else -> null
    }
}

private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                // Elements that are not objects are skipped, so the list can be shorter than the
                // array.
                opt(index).asMap()?.let(::add)
            }
        }
        is String -> runCatching { JSONArray(this).asRecordList() }.getOrElse { emptyList() }
        else -> emptyList()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // A linked map keeps the keys in the order the iterator returns them.
    val output = linkedMapOf<String, Any?>()
    val iterator = keys()

    while (iterator.hasNext()) {
        val key = iterator.next()
        output[key] = normalizeJsonValue(opt(key))
    }

    return output
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // JSONObject.NULL becomes Kotlin null, so callers need only null checks.
        null,
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                add(normalizeJsonValue(value.opt(index)))
            }
        }
        else -> value
    }
}

private fun Any?.asText(fallback: String = ""): String {
    return when (this) {
        null,
        JSONObject.NULL -> fallback
        is String -> this
        is Number,
        is Boolean -> toString()
        else -> fallback
    }
}

/**
 * Decimal strings are truncated, so "12.9" gives 12.
 */
private fun Any?.asLong(fallback: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: fallback
        is Boolean -> if (this) 1L else 0L
        else -> fallback
    }
}

private fun Any?.asInt(fallback: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: fallback
        is Boolean -> if (this) 1 else 0
        else -> fallback
    }
}

/**
 * A string outside "true", "1" and "yes" gives false, not the fallback; only null or other types
 * reach the fallback.
 */
private fun Any?.asBoolean(fallback: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "true",
            "1",
            "yes" -> true
            else -> false
        }
        else -> fallback
    }
}
