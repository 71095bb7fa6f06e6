package cn.valrorio.book.pages.book.contract.preview.preview

import org.json.JSONArray
import org.json.JSONObject

/**
 * Numbers are truncated by toInt before the zero test, so 0.5 reads as false.
 */
private fun asPreviewBoolean(value: Any?, defaultValue: Boolean): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> defaultValue
    }
    else -> defaultValue
}
@Suppress("UNCHECKED_CAST")
fun asPreviewMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) {
        return null
    }
    if (value is Map<*, *>) {
        val map = linkedMapOf<String, Any?>()
        for (entry in value.entries) {
            // Keys are stringified, so a null key becomes "null", and keys that stringify alike
            // overwrite each other, the last one winning.
            map["${entry.key}"] = normalizePreviewJsonValue(entry.value)
        }
        return map
    }
    if (value is JSONObject) {
        return value.toPreviewMapValue()
    }
    if (value is String) {
        val text = value.trim().ifEmpty { null } ?: return null
        // Text that is not a JSON object yields null rather than throwing.
        return runCatching { JSONObject(text).toPreviewMapValue() }.getOrNull()
    }
    return null
}
private fun JSONObject.toPreviewMapValue(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    for (key in keys()) {
        map[key] = normalizePreviewJsonValue(opt(key))
    }
    return map
}
private fun JSONArray.toPreviewListValue(): List<Any?> {
    return (0 until length()).map { normalizePreviewJsonValue(opt(it)) }
}
/**
 * Recurses through nested objects and arrays so that callers see only Kotlin maps, lists and null.
 */
private fun normalizePreviewJsonValue(value: Any?): Any? {
    if (value == JSONObject.NULL) {
        return null
    }
    return when (value) {
        is JSONObject -> value.toPreviewMapValue()
        is JSONArray -> value.toPreviewListValue()
        else -> value
    }
}
