package cn.valrorio.book.pages.book.customer.customer.components.item

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> this.toMapValue()
    is Map<*, *> -> this
        .entries
        .associate { (key, value) -> key.toString() to value.normalizeJsonValue() }
    is String -> {
        val raw = this.trim()
        // Only brace-wrapped text is parsed. Malformed JSON yields null rather than throwing.
        if (!raw.startsWith("{") || !raw.endsWith("}")) null
        else runCatching { JSONObject(raw).toMapValue() }.getOrNull()
    }
    else -> null
}

private fun Any?.asStringList(): List<String> = when (this) {
    null, JSONObject.NULL -> emptyList()
    is JSONArray -> this.toListValue().mapNotNull { it.asString().takeIf(String::isNotBlank) }
    is Collection<*> -> this.mapNotNull { it.asString().takeIf(String::isNotBlank) }
    is Array<*> -> this.mapNotNull { it.asString().takeIf(String::isNotBlank) }
    is String -> {
        val value = this.trim()
        if (value.startsWith("[") && value.endsWith("]")) {
            // A bracketed string that fails to parse as an array is kept whole as one element. It
            // is never blank here, so the fallback is always a single-item list.
            runCatching {
                JSONArray(value)
                    .toListValue()
                    .mapNotNull { it.asString().takeIf(String::isNotBlank) }
            }.getOrDefault(if (value.isBlank()) emptyList() else listOf(value))
        } else if (value.isBlank()) emptyList() else listOf(value)
    }
    else -> emptyList()
}

private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> this.toString()
    else -> defaultValue
}

/**
 * Fractions are truncated, so 3.9 gives 3. The string "3.9" fails toLongOrNull and yields
 * defaultValue instead.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> this.toLong()
    is String -> this.trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double = when (this) {
    is Number -> this.toDouble()
    is String -> this.trim().toDoubleOrNull() ?: defaultValue
    is Boolean -> if (this) 1.0 else 0.0
    else -> defaultValue
}

/**
 * Only null and unsupported types get defaultValue. Any other string, such as "no", gives false,
 * and numbers are truncated first, so 0.5 gives false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> this.toInt() != 0
    is String -> when (this.trim().lowercase()) {
        "1", "true", "yes", "on" -> true
        else -> false
    }
    else -> defaultValue
}

private fun JSONObject.toMapValue(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    this.get(key).normalizeJsonValue()
}

private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index ->
    this.get(index).normalizeJsonValue()
}

/**
 * Converts recursively, so results hold plain maps, lists and null rather than JSON wrapper types.
 */
private fun Any?.normalizeJsonValue(): Any? = when (this) {
    JSONObject.NULL -> null
    is JSONObject -> this.toMapValue()
    is JSONArray -> this.toListValue()
    else -> this
}

private fun CustomerBillInfo.profitIconHeight(): Dp = 12.dp
