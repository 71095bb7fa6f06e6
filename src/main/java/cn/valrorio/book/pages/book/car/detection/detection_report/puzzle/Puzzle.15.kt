package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

// Conversion of loosely typed JSON values, and trace and summary text for report data.
private fun Any?.asRecordList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asRecord() }
    is JSONArray -> toListValue().mapNotNull { it.asRecord() }
    is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asRecord() } }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    // JSONObject.NULL counts as missing, and blank strings also fall back to the default.
    null, JSONObject.NULL -> defaultValue
    is String -> ifBlank { defaultValue }
    is Number, is Boolean -> toString()
    else -> defaultValue
}

private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Narrowing from Long wraps on overflow, so 4294967297 becomes 1.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = asLong(defaultValue.toLong()).toInt()

/**
 * Only null or unsupported types give the default. A string such as "yes" gives false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> trim().lowercase() == "true" || trim() == "1"
    else -> defaultValue
}

/**
 * Falls back from "code" to "status" to "responseCode", then 0. A present but unparsable "code"
 * also falls through, but a "code" of "0" stops the chain at 0.
 */
private fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt(get("responseCode").asInt()))

private fun Map<String, Any?>.responseMessage(defaultValue: String): String = get("msg").asString(defaultValue)

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // Keeps keys in the order keys() returns them, so trace output follows that order.
    val result = linkedMapOf<String, Any?>()
    val suspiciousKeys = keys()
    while (suspiciousKeys.hasNext()) {
        val key = suspiciousKeys.next()
        // JSONObject.NULL becomes plain null so that callers need only check for null.
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = arrayListOf<Any?>()
    for (index in 0 until length()) {
        result += when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

private fun tracePuzzle(message: String) {
    Log.d("DetectionPuzzleTrace", message)
}

/**
 * Lists trace only their first element, so recursion stays shallow. Map keys are capped at 8 and
 * string previews at 80 characters.
 */
private fun Any?.traceType(): String = when (this) {
    null -> "null"
    is Map<*, *> -> "Map(size=$size keys=${keys.take(8).joinToString()})"
    is List<*> -> "List(size=$size first=${firstOrNull().traceType()})"
    is JSONObject -> "JSONObject(length=${length()})"
    is JSONArray -> "JSONArray(length=${length()})"
    is String -> {
        val raw = trim()
        "String(len=${raw.length}, preview=${raw.take(80).replace("\n", "\\n")})"
    }
    else -> "${this::class.java.simpleName}($this)"
}

private fun Map<String, Any?>.traceSummary(): String = entries.joinToString(prefix = "{", postfix = "}") { (key, value) ->
    "$key=${value.traceType()}"
}

private fun List<PuzzleReportSection>.traceSectionSummary(): String {
    val subItems = sumOf { section -> section.items.size }
    return "sections=$size items=$subItems firstItems=${firstItems().size} statuses=${take(3).joinToString { it.status.ifBlank { "-" } }}"
}
