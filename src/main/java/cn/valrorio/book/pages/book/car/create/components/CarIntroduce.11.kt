package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.common.services.bookManagerService
import org.json.JSONArray
import org.json.JSONObject

// Helpers that turn loosely typed values into strings, numbers, maps and lists.

private fun Any?.toShareData(): CarIntroduceShareData {
    // Null or unparseable input yields share data with every field empty.
    val map = this.asMap() ?: emptyMap()
    return CarIntroduceShareData(
        // The first non-blank link among the known keys wins.
        url = listOf("href", "url", "shareUrl", "link", "webUrl", "webPath", "path")
            .firstNotNullOfOrNull { key -> map[key].asString().trim().takeIf { it.isNotBlank() } }
            .orEmpty(),
        title = map["title"].asString().trim(),
        summary = map["summary"].asString().trim()
            .ifBlank { map["desc"].asString().trim() }
            .ifBlank { map["content"].asString().trim() },
        imageUrl = map["imageUrl"].asString().trim(),
        dates = map["dates"].asStringList()
    )
}

private fun currentBookId(): Long {
    return bookManagerService.getCurrentBookId()
}

private fun Map<String, Any?>.responseCode(): Int {
    // A "status" key wins whenever present, even holding JSON null, which converts to 0. toInt
    // keeps only the low 32 bits of larger values.
    return (this["status"] ?: this["code"]).asLong().toInt()
}

private fun Map<String, Any?>.messageText(defaultValue: String): String {
    // "message" is read only when "msg" is absent or not a scalar. A blank result falls back to
    // the default.
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}

private fun Map<String, Any?>.asMapList(key: String): List<Map<String, Any?>> {
    return this[key].asMapList()
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        // JSON null counts as missing. Maps, lists and other objects also give the default rather
        // than their text.
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * Decimal text is truncated toward zero, so "12.9" gives 12 and "-1.5" gives -1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: this.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Keys become strings, so a null key turns into "null". Nested JSON values stay unconverted, and
 * invalid JSON text gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { (key, item) -> key.toString() to item }
        is JSONObject -> this.keys().asSequence().associateWith { key -> this.opt(key) }
        is String -> runCatching { JSONObject(this).asMap() }.getOrNull()
        else -> null
    }
}

/**
 * Items that are neither maps nor JSON object text are dropped.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is JSONArray -> this.toAnyList().mapNotNull { it.asMap() }
        is Collection<*> -> this.mapNotNull { it.asMap() }
        is Array<*> -> this.mapNotNull { it.asMap() }
        is String -> runCatching { JSONArray(this).toAnyList().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asStringList(): List<String> {
    return when (this) {
        is JSONArray -> this.toAnyList().mapNotNull { item ->
            item.asString().trim().takeIf { it.isNotBlank() }
        }
        is Collection<*> -> this.mapNotNull { item ->
            item.asString().trim().takeIf { it.isNotBlank() }
        }
        is Array<*> -> this.mapNotNull { item ->
            item.asString().trim().takeIf { it.isNotBlank() }
        }
        is String -> {
            val trimmed = this.trim()
            if (trimmed.isBlank()) {
                emptyList()
            } else {
                runCatching {
                    JSONArray(trimmed).toAnyList().mapNotNull { item -> item.asString().trim().takeIf { it.isNotBlank() } }
                }.getOrElse {
                    // Not a JSON array: treat the whole text as a single entry.
                    listOf(trimmed)
                }
            }
        }
        else -> emptyList()
    }
}

private fun JSONArray.toAnyList(): List<Any?> {
    // JSON null elements stay as JSONObject.NULL, which the converters treat as missing.
    return (0 until length()).map { index -> opt(index) }
}
