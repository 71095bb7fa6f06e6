package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import cn.valrorio.common.services.getBookService
import org.json.JSONArray
import org.json.JSONObject

// Helpers that read loosely typed map, JSON and string values into permission contacts and
// external members, and normalise avatar URLs.

private fun resolveBookId(params: Map<String, Any?>): Long {
    // The id is looked up under "data" first, then under "params", then at the top level.
    val payload = params["data"].asMap()
        ?: params["params"].asMap()
        ?: params
    // A missing, zero or negative bookId falls back to the book service's current id.
    payload["bookId"].asLong().takeIf { it > 0L }?.let { return it }
    return getBookService().bookId
}

private fun Map<String, Any?>.extractContacts(): List<Map<String, Any?>> {
    return this["data"].asMap()
        ?.get("contacts")
        .asRecordList()
}

private fun Map<String, Any?>.toMaintainRecordPermissionContact(): MaintainRecordPermissionContact {
    return MaintainRecordPermissionContact(
        userId = this["userId"].asLong(),
        name = this["name"].asText(this["na"].asText()),
        nickname = this["nickname"].asText(this["nk"].asText()),
        portraitUrl = permissionAvatarUrl(),
        role = this["role"].asText(),
        roleLabel = this["roleName"].asText(this["rN"].asText()),
        isUseMaintainRecord = this["isUseMaintainRecord"].asBoolean(this["iUMR"].asBoolean()),
    )
}

private fun Map<String, Any?>.toMaintainRecordExternalMember(): MaintainRecordExternalMember {
    return MaintainRecordExternalMember(
        userId = this["userId"].asLong(),
        nickname = this["nickname"].asText(),
        name = this["name"].asText(),
        portraitUrl = permissionAvatarUrl(),
        phone = this["phone"].asText(),
    )
}

// Uses the first non-blank value among the known avatar keys.
private fun Map<String, Any?>.permissionAvatarUrl(): String {
    return sequenceOf("portrait", "pt", "portraitUrl", "avatar", "avatarUrl")
        .map { this[it].asText().trim() }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
        .normalizePermissionAvatarUrl()
}

private fun String.normalizePermissionAvatarUrl(): String {
    val trimmed = trim()
    if (trimmed.isBlank()) return ""
    // This bare file name is served from a different base than the other relative names.
    if (trimmed == "46aeda5af72f44ba818423c6cb54799a.png") {
        return "https://www.carbook.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
    }
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
    // Leading slashes are dropped, so "/a/b.png" becomes the image base plus "a/b.png".
    return "https://download.carbook.example/img/${trimmed.trimStart('/')}"
}

private fun Map<String, Any?>.responseCode(): Int {
    // "status" is used only when "code" is missing or not a number, boolean or string. If both are
    // unusable, the result is 0.
    return this["code"].asInt(this["status"].asInt())
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> {
            toMap()
        }

        is String -> {
            val text = trim()
            if (text.isBlank()) return null
            // Malformed JSON gives null instead of throwing.
            runCatching { JSONObject(text).toMap() }.getOrNull()
        }

        else -> null
    }
}

private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> List(length()) { index -> opt(index).asMap() }.filterNotNull()
        is String -> runCatching { JSONArray(this).asRecordList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { normalizeJsonValue(opt(it)) }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> List(value.length()) { index -> normalizeJsonValue(value.opt(index)) }
        else -> value
    }
}

private fun Any?.asText(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase().let { it == "true" || it == "1" || it == "yes" }
        else -> defaultValue
    }
}
