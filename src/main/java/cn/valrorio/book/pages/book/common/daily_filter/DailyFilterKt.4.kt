package cn.valrorio.book.pages.book.common.daily_filter

import org.json.JSONArray
import org.json.JSONObject

// Helpers that read loosely typed JSON-style values.
private fun Map<String, Any?>.hasDailyFilterRouteKeys(): Boolean {
    return containsKey("title") ||
        containsKey("callbackId") ||
        containsKey("event") ||
        containsKey("bookId") ||
        containsKey("hidePayAccounts") ||
        containsKey("linksObject") ||
        containsKey("item") ||
        containsKey("appr") ||
        containsKey("links") ||
        containsKey("payAccounts")
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().apply {
            // A null key becomes the string "null".
            forEach { (key, value) -> put(key.toString(), value) }
        }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // Nested objects and arrays stay as JSONObject and JSONArray, and JSON null stays
        // JSONObject.NULL, which is why the helpers below check for it.
        result[key] = opt(key)
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList(length()) {
        repeat(length()) { index ->
            add(opt(index))
        }
    }
}

private fun Any?.asStringList(): List<String> {
    val rawItems = when (this) {
        null, JSONObject.NULL -> return emptyList()
        is JSONArray -> toListValue()
        is Collection<*> -> this
        is Array<*> -> asList()
        is String -> {
            val text = trim()
            return when {
                text.isBlank() -> emptyList()
                // A bracketed string is parsed as a JSON array. If parsing fails, the whole
                // trimmed text is kept as a single item.
                text.startsWith("[") && text.endsWith("]") -> runCatching {
                    JSONArray(text).toListValue().mapNotNull { item ->
                        item.asString().trim().takeIf(String::isNotBlank)
                    }
                }.getOrElse { listOf(text) }
                else -> listOf(text)
            }
        }
        else -> return emptyList()
    }
    return rawItems.mapNotNull { item ->
        item.asString().trim().takeIf(String::isNotBlank)
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toLong()
        is String -> trim().let { text ->
            text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong() ?: defaultValue
        }
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes", "y", "是" -> true
            "0", "false", "no", "n", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
