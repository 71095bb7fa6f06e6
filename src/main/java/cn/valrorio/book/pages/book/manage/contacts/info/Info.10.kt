package cn.valrorio.book.pages.book.manage.contacts.info

import cn.valrorio.common.utils.StorageUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

// Helpers for the contact info page: caching records and converting JSON-like values.

private fun cacheRecordDoc(userId: Long, bookId: Long, docRaw: Map<String, Any?>) {
    if (userId <= 0L || bookId <= 0L || docRaw.isEmpty()) return
    // Storage failures are swallowed; if one put throws, later ones are skipped.
    runCatching {
        val util = StorageUtil.getInstance()
        util.put("contact-info.record.doc", docRaw.toJsonText())
        util.put("contact-info.record.userId", userId)
        util.put("contact-info.record.bookId", bookId)
    }
}

private fun cacheRecordCreateParams(params: Map<String, Any?>) {
    if (params.isEmpty()) return
    runCatching {
        StorageUtil.getInstance().put("contact-record.create.params", params.toJsonText())
    }
}

private fun Map<String, Any?>.toJsonText(): String {
    // Serialization failure yields an empty string, which callers still store.
    return runCatching { JSONObject(this).toString() }.getOrDefault("")
}

private fun Map<String, Any?>.shopContacts(): List<Map<String, Any?>> {
    return mapValue("data")?.listValue("contacts") ?: emptyList()
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" is read first and "status" is only the fallback, e.g. {"status":"200"} gives 200; if
    // neither parses, the result is 0.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMessage(fallback: String): String {
    // A blank "msg" or "message" also falls back, so the caller never gets an empty string.
    return this["msg"].asString(this["message"].asString(fallback)).ifBlank { fallback }
}

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return this[key].asMap()
}

private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> {
    return this[key].asMapList()
}

// The alias key wins over the primary key when it is present.
private fun Map<String, Any?>.value(primary: String, alias: String? = null): Any? {
    // containsKey is checked rather than the value, so an alias present with a null value still
    // wins and yields null.
    if (alias != null && containsKey(alias)) {
        return this[alias]
    }
    return this[primary]
}

private fun Map<String, Any?>.text(primary: String, alias: String? = null): String {
    return value(primary, alias).asString()
}

// Bare file names are resolved against the image download host; the default portrait has its own address.
private fun String.normalizePortrait(): String {
    val portrait = trim()
    // This check runs after trim and before the prefix check, so this exact name never gets the
    // generic image host.
    if (portrait == "46aeda5af72f44ba818423c6cb54799a.png") {
        return "https://www.app-host.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
    }
    if (portrait.isBlank()) {
        return ""
    }
    return if (!portrait.startsWith("http://") && !portrait.startsWith("https://")) {
        "https://download.app-host.example/img/$portrait"
    } else {
        portrait
    }
}

internal fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is JSONObject -> listOf(toMap())
        // A string may hold either a JSON array or a single JSON object.
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }
            .getOrElse { runCatching { listOf(JSONObject(this).toMap()) }.getOrDefault(emptyList()) }
        else -> emptyList()
    }
}

private fun Any?.asListValue(): List<Any?> {
    return when (this) {
        is List<*> -> this
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

internal fun Any?.asString(default: String = ""): String {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> toString()
    }
}

internal fun Any?.asLong(default: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

private fun Any?.asInt(default: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

internal fun Any?.asBoolean(default: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "y", "on" -> true
            "0", "false", "no", "n", "off", "否", "关闭", "未开通" -> false
            else -> default
        }
        else -> default
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map: MutableMap<String, Any?> = LinkedHashMap()
    val iterator: Iterator<String> = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { normalizeJsonValue(opt(it)) }
}

// Turns nested JSON containers into plain maps and lists; JSONObject.NULL becomes null.
private fun normalizeJsonValue(value: Any?): Any? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        else -> value
    }
}
