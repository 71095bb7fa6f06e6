package cn.valrorio.book.pages.book.car.battery_report

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// Helpers of the battery report: converters that turn loose JSON-like values into typed values,
// and small URL helpers.
private fun toBatteryShareInfo(value: Any?): BatteryShareInfo {
    val source = when (value) {
        is String -> {
            val text = value.trim()
            // A bare http(s) link becomes the href with no other fields set.
            if (isHttpUrl(text)) {
                return BatteryShareInfo(href = text)
            }
            // Text that is neither an http(s) URL nor a JSON object is kept as is, so asMap gets
            // null back and the result is an empty BatteryShareInfo.
            runCatching { JSONObject(text) }.getOrNull() ?: value
        }
        else -> value
    }
    val map = asMap(source) ?: return BatteryShareInfo()
    return BatteryShareInfo(
        imageUrl = asString(map["imageUrl"]).ifBlank { asString(map["img"]) }.ifBlank { asString(map["mpImageUrl"]) },
        summary = asString(map["summary"]).ifBlank { asString(map["desc"]) },
        href = asString(map["href"]).ifBlank { asString(source).takeIf { isHttpUrl(it) }.orEmpty() },
        title = asString(map["title"]),
        showItems = asBoolean(map["showItems"]),
    )
}

// PDF links are opened through the web PDF viewer page.
private fun toBatteryReportLinkPath(value: String): String {
    // The check matches ".pdf" anywhere in the URL, in any case, and the whole URL is encoded as
    // the viewer's url parameter.
    return if (value.contains(".pdf", ignoreCase = true)) {
        "https://www.report-viewer.example/pdf/pdf.html?url=${URLEncoder.encode(value, "UTF-8")}"
    } else {
        value
    }
}

private fun toThumbUrl(value: String): String {
    // A URL that already has a query string is returned unchanged; otherwise the thumbnail style
    // is appended, e.g. "a.jpg" becomes "a.jpg?x-oss-process=style/suoluetu".
    if (value.contains("?")) {
        return value
    }
    return "$value?x-oss-process=style/suoluetu"
}

private fun isHttpUrl(value: String): Boolean = value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)

/**
 * "code" wins over "status"; with neither present the result is 0.
 */
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"], 0))

private fun responseMessage(map: Map<String, Any?>, defaultMessage: String): String = asString(map["msg"], defaultMessage)

private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) {
        return null
    }
    return when (value) {
        is Map<*, *> ->
            LinkedHashMap<String, Any?>().apply {
                value.forEach { (key, item) ->
                    put(key.toString(), normalizeJsonValue(item))
                }
            }
        is JSONObject -> value.toMapValue()
        is String ->
            runCatching { JSONObject(value.trim()).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(normalizeJsonValue(opt(index)))
        }
    }
}

/**
 * Converts nested JSON recursively, so callers only see Map, List, null and plain values.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when {
        value == null || value == JSONObject.NULL -> null
        value is JSONObject -> value.toMapValue()
        value is JSONArray -> value.toListValue()
        else -> value
    }
}

private fun asStringList(value: Any?): List<String> {
    return when (value) {
        null, JSONObject.NULL -> emptyList()
        is List<*> ->
            value.mapNotNull { item ->
                asString(item).trim().takeIf { it.isNotBlank() }
            }
        is JSONArray ->
            buildList {
                for (index in 0 until value.length()) {
                    val item = asString(value.opt(index)).trim()
                    if (item.isNotBlank()) {
                        add(item)
                    }
                }
            }
        is String -> {
            val text = value.trim()
            if (text.isBlank()) {
                emptyList()
            } else {
                // A string that parses as a JSON array is read as a list; any other text becomes
                // one item, e.g. "a,b" gives ["a,b"].
                runCatching { asStringList(JSONArray(text)) }
                    .getOrElse { listOf(text) }
            }
        }
        else -> emptyList()
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        // Maps, lists and other types fall back to defaultValue.
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            // Unrecognised text gives false, not defaultValue.
            when (value.trim().lowercase()) {
                "true", "1", "yes" -> true
                else -> false
            }
        }
        else -> defaultValue
    }
}
