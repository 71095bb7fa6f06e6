package cn.valrorio.book.pages.book.customer.customer.components.success

import org.json.JSONArray
import org.json.JSONObject

private fun Any?.asRecordList(): List<Map<String, Any?>> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is JSONArray -> this.toListValue().mapNotNull { it.asMap() }
        is Collection<*> -> this.mapNotNull { it.asMap() }
        is Array<*> -> this.mapNotNull { it.asMap() }
        is String -> runCatching {
            // Text that is not a JSON array yields an empty list, unlike asStringList, which keeps
            // it as one item.
            val parsed = JSONArray(this)
            parsed.toListValue().mapNotNull { it.asMap() }
        }.getOrElse { emptyList() }
        else -> emptyList()
    }
}

// 中文：支持 JSON 数组、集合、数组或单个文本；文本形如 [...] 时按 JSON 解析，失败则当作单个值。
// English: Accepts a JSON array, a collection, an array or one text value; text shaped like [...] is parsed as JSON, falling back to a single value.
private fun Any?.asStringList(): List<String> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is JSONArray -> this.toListValue().map { it.asString() }.filter { it.isNotBlank() }
        is Collection<*> -> this.map { it.asString() }.filter { it.isNotBlank() }
        is Array<*> -> this.map { it.asString() }.filter { it.isNotBlank() }
        is String -> {
            val text = this.trim()
            if (text.startsWith("[") && text.endsWith("]")) {
                runCatching {
                    val parsed = JSONArray(text)
                    parsed.toListValue().map { it.asString() }.filter { it.isNotBlank() }
                }.getOrElse { if (text.isBlank()) emptyList() else listOf(text) }
            } else {
                if (text.isBlank()) emptyList() else listOf(text)
            }
        }
        else -> emptyList()
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when {
        // Maps, lists and other objects give the default rather than their text.
        this == null || this == JSONObject.NULL -> defaultValue
        this is String -> this
        this is Number || this is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * As with asInt, 3.9 becomes 3 while the text "3.9" gives the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Fractional numbers are truncated, so 3.9 becomes 3, but the text "3.9" fails toIntOrNull and
 * gives the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> this.toDouble()
        is String -> this.trim().toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    // Text other than 1, true, yes or on gives false, not the default; the default covers only
    // null and unhandled types.
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.trim().lowercase()) {
            "1", "true", "yes", "on" -> true
            else -> false
        }
        else -> defaultValue
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // The code field wins; status is read only when code is absent or not an integer, and 0
    // results when neither is usable.
    return this["code"].asInt(this["status"].asInt())
}

// 中文：msg 可能缺失或为空，此时使用默认提示。
// English: msg may be missing or blank; the default message is used then.
private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // ifBlank also replaces a whitespace-only msg, which asString returns unchanged.
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // The linked map keeps keys in the order keys() yields them.
    val result = linkedMapOf<String, Any?>()
    this.keys().asSequence().forEach { key ->
        result[key] = normalizeJsonValue(this.get(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until this.length()).map { index ->
        normalizeJsonValue(this.get(index))
    }
}

// 中文：JSONObject.NULL 转为 null，嵌套的 JSON 对象和数组转为 Map 和 List。
// English: JSONObject.NULL becomes null; nested JSON objects and arrays become maps and lists.
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

private fun maxErrCount(): Int = 0
