package cn.valrorio.book.pages.book.car.battery_report_old

import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Top-level helpers of the battery report page: JSON and map conversion,
// share-info parsing and lenient value readers.

private fun BatteryReportData.toJsonString(): String {
    return JSONObject()
        .put("name", name)
        .put("value", JSONArray(value))
        .toString()
}

// Accepts a plain URL, a JSON string or a map and reads the share fields from it.
private fun Any?.toBatteryShareInfo(): BatteryShareInfo {
    val normalized = when (this) {
        is String -> {
            val text = this.trim()
            if (text.isHttpUrl()) {
                return BatteryShareInfo(url = text)
            }
            // A string that is neither an http(s) URL nor a JSON object is kept as is. asMap then
            // fails to parse it and the result is an empty BatteryShareInfo.
            runCatching { JSONObject(text) }
                .getOrNull()
                ?: this
        }
        else -> this
    }
    val map = normalized.asMap() ?: return BatteryShareInfo()
    // A blank value counts as missing, so the order imageUrl, img, mpImageUrl decides which image
    // wins.
    val imageUrl = map["imageUrl"].asString().ifBlank { map["img"].asString() }.ifBlank { map["mpImageUrl"].asString() }
    return BatteryShareInfo(
        url = map["href"].asString().ifBlank { normalized.asString().takeIf { it.isHttpUrl() }.orEmpty() },
        title = map["title"].asString(),
        desc = map["summary"].asString().ifBlank { map["desc"].asString() },
        imageUrl = imageUrl,
        showItems = map["showItems"].asBoolean()
    )
}

// PDF links are opened through the web PDF viewer page.
private fun String.toBatteryReportLinkPath(): String {
    if (!contains(".pdf", ignoreCase = true)) return this
    // The whole link is encoded so that its own query stays inside the url parameter.
    val encoded = URLEncoder.encode(this, "UTF-8")
    return "https://www.report-viewer.example/pdf/pdf.html?url=$encoded"
}

private fun String.toThumbUrl(): String {
    // Links that already carry a query are returned unchanged rather than given a second one.
    if (contains("?")) return this
    return "$this?x-oss-process=style/suoluetu"
}

private fun String.isHttpUrl(): Boolean {
    return startsWith("http://", ignoreCase = true) ||
        startsWith("https://", ignoreCase = true)
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins. "status" is read only when "code" is absent or not numeric, and 0 is used when
    // both are.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    return this["msg"].asString(defaultValue)
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> this.entries.associate { (key, item) ->
            key.toString() to normalizeJsonValue(item)
        }
        is JSONObject -> this.toMapValue()
        is String -> runCatching { JSONObject(this.trim()).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> normalizeJsonValue(opt(index)) }
}

/**
 * JSONObject.NULL becomes Kotlin null, so readers only check for null.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

private fun Any?.asStringList(): List<String> {
    return when (this) {
        null, JSONObject.NULL -> emptyList()
        is List<*> -> this.mapNotNull { item ->
            item.asString().trim().takeIf { it.isNotBlank() }
        }
        is JSONArray -> (0 until this.length()).mapNotNull { index ->
            this.opt(index).asString().trim().takeIf { it.isNotBlank() }
        }
        is String -> {
            val text = this.trim()
            if (text.isBlank()) emptyList()
            else runCatching { JSONArray(text).asStringList() }.getOrElse { listOf(text) }
        }
        else -> emptyList()
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: this.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: this.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> this.trim().lowercase(Locale.ROOT).let { it == "true" || it == "1" || it == "yes" }
        else -> defaultValue
    }
}
