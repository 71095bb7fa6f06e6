package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.State
import java.util.Locale

// JSON-to-value helpers that read loosely typed values into records, maps,
// strings, numbers and booleans, plus small accessors that read and write
// Compose state holders.
// ─── 响应解析 ─────────────────

private fun asRecordList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is Array<*> -> value.mapNotNull { asMap(it) }
        is org.json.JSONArray -> (0 until value.length()).mapNotNull { asMap(value.opt(it)) }
        is org.json.JSONObject -> {
            val single = asMap(value)
            // The first non-null of items, customItems, list and data is unwrapped in that order.
            // An object with none of these keys counts as a single record.
            when (val list = single?.get("items") ?: single?.get("customItems") ?: single?.get("list") ?: single?.get("data")) {
                null -> listOf(single ?: emptyMap())
                else -> asRecordList(list)
            }
        }
        is String -> {
            val trimmed = value.trim()
            if (trimmed.isBlank()) return emptyList()
            when {
                // Malformed JSON gives an empty list instead of throwing, so callers never see a
                // parse error.
                trimmed.startsWith("[") -> runCatching { asRecordList(org.json.JSONArray(trimmed)) }.getOrDefault(emptyList())
                trimmed.startsWith("{") -> runCatching { asRecordList(org.json.JSONObject(trimmed)) }.getOrDefault(emptyList())
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
}

/**
 * Reads "code" first, then "status", and gives 0 when neither parses as an int.
 */
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"], 0))

private fun responseMessage(map: Map<String, Any?>, defaultValue: String): String {
    // A message that is present but blank also falls back to defaultValue.
    return asString(map["msg"], asString(map["message"], defaultValue)).ifBlank { defaultValue }
}

private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> {
            val result = linkedMapOf<String, Any?>()
            // Keys are stringified and insertion order is kept. Two keys with the same string form
            // collapse, and the later one wins.
            value.forEach { (k, v) -> result[k.toString()] = v }
            result
        }
        is org.json.JSONObject -> {
            val result = linkedMapOf<String, Any?>()
            value.keys().asSequence().forEach { key -> result[key] = value.opt(key) }
            result
        }
        is String -> {
            if (value.trim().startsWith("{")) runCatching { asMap(org.json.JSONObject(value)) }.getOrNull() else null
        }
        else -> null
    }
}
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        // JSON null is treated like a missing value.
        null, org.json.JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, org.json.JSONObject.NULL -> defaultValue
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        null, org.json.JSONObject.NULL -> defaultValue
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return when (value) {
        null, org.json.JSONObject.NULL -> defaultValue
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: defaultValue
        is Boolean -> if (value) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * A number is true when its truncated int is non-zero, so 0.5 reads as false. Strings are trimmed
 * and lower-cased before matching, and any unrecognised text gives the default.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        null, org.json.JSONObject.NULL -> defaultValue
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "是" -> true
            "0", "false", "no", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

private fun State<() -> Unit>.readOnDismiss(): () -> Unit = value

private fun State<(String, Map<String, Any?>) -> Unit>.readOnConfirm(): (String, Map<String, Any?>) -> Unit = value

private fun androidx.compose.runtime.MutableState<String>.setStringState(s: String) { value = s }

private fun androidx.compose.runtime.MutableState<String>.setStringState2(s: String) { value = s }

private fun androidx.compose.runtime.MutableState<String>.setStringState3(s: String) { value = s }

private fun androidx.compose.runtime.MutableState<String>.setStringState4(s: String) { value = s }

private fun androidx.compose.runtime.MutableState<PaytypeBookData?>.setBookDataState(data: PaytypeBookData) { value = data }

private fun androidx.compose.runtime.MutableState<List<PaytypeCustomItem>>.setItemsState(list: List<PaytypeCustomItem>) { value = list }

private fun androidx.compose.runtime.MutableState<List<PaytypeCustomItem>>.setCustomItemsState(list: List<PaytypeCustomItem>) { value = list }
