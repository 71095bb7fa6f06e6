package cn.valrorio.common.services

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

val upgradeService: UpgradeService = UpgradeService.getInstance()

private fun CheckAppVersionRequest.toMap(): Map<String, Any?> {
    return mapOf(
        "platform" to platform,
        "brand" to brand,
        "version" to version
    )
}

// Falls back to the "status" field when "code" is missing or not numeric.
internal fun Map<String, Any?>.responseCode(): Int {
    // A numeric string such as "200" parses; anything else yields the status value, then 0.
    return this["code"].asInt(this["status"].asInt())
}

internal fun Map<String, Any?>.valueMap(key: String): Map<String, Any?> =
    this[key].asMap()

/**
 * Nested JSON values are normalized so callers only see maps, lists and plain values.
 */
private fun Any?.asMap(): Map<String, Any?> = when (this) {
    is Map<*, *> -> this.entries.associate { entry -> entry.key.toString() to entry.value.normalizeJsonValue() }
    is JSONObject -> toMap()
    else -> emptyMap()
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = opt(key).normalizeJsonValue()
    }
    return result
}

private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL becomes Kotlin null so it never leaks as a non-null sentinel.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> mutableListOf<Any?>().also { output ->
            repeat(length()) { index ->
                output.add(opt(index).normalizeJsonValue())
            }
        }
        else -> this
    }
}

internal fun Any?.asText(defaultValue: String = ""): String {
    return when (this) {
        is String -> trim()
        is Number, is Boolean -> this.toString().trim()
        // Blank strings are returned trimmed as empty, not replaced by the default.
        null, JSONObject.NULL -> defaultValue
        else -> this.toString().trim().ifBlank { defaultValue }
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            // Only "true", "1" or "yes" count as true; any other string is false, never the
            // default.
            val text = trim().lowercase()
            text == "true" || text == "1" || text == "yes"
        }
        else -> defaultValue
    }
}

internal fun String.isUri(): Boolean {
    val text = trim()
    if (text.isBlank()) return false
    return runCatching {
        !Uri.parse(text).scheme.isNullOrBlank()
    }.getOrDefault(false)
}
