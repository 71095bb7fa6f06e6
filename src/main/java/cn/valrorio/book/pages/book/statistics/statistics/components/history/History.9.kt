package cn.valrorio.book.pages.book.statistics.statistics.components.history

import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import org.json.JSONArray
import org.json.JSONObject

// Accepts a map, a JSON object or JSON text; anything unparsable yields null.
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    return value as? String ?: value?.toString() ?: defaultValue
}

/**
 * Fractions are truncated (3.9 becomes 3), but the text "3.9" falls back to the default because
 * toLongOrNull rejects it.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index)?.toString()?.takeIf(String::isNotBlank)
        }
        is String -> value.takeIf { it.isNotBlank() }?.let { listOf(it) }.orEmpty()
        else -> emptyList()
    }
}

private fun toPersonFilterRefList(value: Any?): List<PersonFilterRef> {
    return when (value) {
        is List<*> -> value.mapNotNull { it.toPersonFilterRefOrNull() }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index).toPersonFilterRefOrNull()
        }
        else -> emptyList()
    }
}

private fun Any?.toPersonFilterRefOrNull(): PersonFilterRef? {
    return when (this) {
        is PersonFilterRef -> this
        else -> {
            val map = asMap(this) ?: return null
            // A missing or blank name drops the entry, because asString turns a missing value into
            // "".
            val name = asString(map["name"]).takeIf { it.isNotBlank() } ?: return null
            PersonFilterRef(
                name = name,
                userId = asLong(map["userId"], 0L)
            )
        }
    }
}

private fun toLinkBookFilterRefList(value: Any?): List<LinkBookFilterRef> {
    return when (value) {
        is List<*> -> value.mapNotNull { it.toLinkBookFilterRefOrNull() }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index).toLinkBookFilterRefOrNull()
        }
        else -> emptyList()
    }
}

private fun Any?.toLinkBookFilterRefOrNull(): LinkBookFilterRef? {
    return when (this) {
        is LinkBookFilterRef -> this
        else -> {
            val map = asMap(this) ?: return null
            val name = asString(map["name"]).takeIf { it.isNotBlank() } ?: return null
            LinkBookFilterRef(
                bookId = asLong(map["bookId"], 0L),
                name = name
            )
        }
    }
}

private fun Any?.toBrandFilterInfo(): BrandFilterInfo? {
    return when (this) {
        is BrandFilterInfo -> this
        else -> {
            val map = asMap(this) ?: return null
            // Missing fields become "" rather than null; null is returned only when the value is
            // not map-like.
            BrandFilterInfo(
                brand = asString(map["brand"]),
                carBrandId = asString(map["carBrandId"]),
                series = asString(map["series"]),
                carSeriesId = asString(map["carSeriesId"])
            )
        }
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // A linked map keeps the order that keys() yields.
    val map = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        map[key] = when (val current = opt(key)) {
            // Maps JSON's null marker to Kotlin null; otherwise asString would turn it into the
            // text "null".
            JSONObject.NULL -> null
            is JSONObject -> current.toMapValue()
            is JSONArray -> current.toListValue()
            else -> current
        }
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index ->
        when (val current = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> current.toMapValue()
            is JSONArray -> current.toListValue()
            else -> current
        }
    }
}
