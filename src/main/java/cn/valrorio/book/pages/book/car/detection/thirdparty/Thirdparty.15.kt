package cn.valrorio.book.pages.book.car.detection.thirdparty

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only key presence matters, so a key holding null still counts.
 */
private fun hasThirdpartyRouteKeys(rawData: Map<String, Any?>): Boolean =
    rawData.containsKey("billId") ||
        rawData.containsKey("bookId") ||
        rawData.containsKey("report") ||
        rawData.containsKey("pdf")

private fun toThirdpartyBookRef(value: Any?): ThirdpartyRouteBookRef {
    val map = asMap(value) ?: return ThirdpartyRouteBookRef()
    return ThirdpartyRouteBookRef(asLong(map["bookId"]))
}

private fun toThirdpartyTargetRef(value: Any?): ThirdpartyRouteTargetRef {
    val map = asMap(value) ?: return ThirdpartyRouteTargetRef()
    return ThirdpartyRouteTargetRef(asString(map["name"]))
}

private fun toThirdpartyReport(value: Any?): ThirdpartyReport {
    val map = asMap(value) ?: return ThirdpartyReport()
    return ThirdpartyReport(
        bindId = asLong(map["bindId"]),
        reportId = asLong(map["reportId"]),
        token = asString(map["token"]),
    )
}

private fun toThirdpartyPdf(value: Any?): ThirdpartyPdf {
    val map = asMap(value) ?: return ThirdpartyPdf()
    return ThirdpartyPdf(
        name = asString(map["name"], "img"),
        value = asStringListOnlyStrings(map["value"]),
        status = asString(map["status"]),
    ).normalized()
}

private fun toThirdpartyInfo(value: Any?): ThirdpartyInfo {
    val map = asMap(value) ?: return ThirdpartyInfo()
    // Without a person map, every person field takes its default.
    val personMap = asMap(map["person"])
    return ThirdpartyInfo(
        token = asString(map["token"]),
        person = ThirdpartyInfoPerson(
            userId = asLong(personMap?.get("userId")),
            name = asString(personMap?.get("name")),
            portrait = asString(personMap?.get("portrait")),
        ),
        date = asString(map["date"]),
        status = asString(map["status"]),
    )
}

private fun toThirdpartyShareData(value: Any?): ThirdpartyShareData {
    val map = asMap(value) ?: return ThirdpartyShareData()
    return ThirdpartyShareData(
        href = asString(map["href"]),
        title = asString(map["title"]),
        summary = asString(map["summary"]),
        imageUrl = asString(map["imageUrl"]),
        showItems = asBoolean(map["showItems"]),
    )
}

/**
 * The first non-null key wins even when it does not parse, so {"code": "abc", "status": 200}
 * yields 0 rather than 200.
 */
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"] ?: map["status"] ?: map["responseCode"])

private fun responseMessage(map: Map<String, Any?>, fallback: String): String =
    asString(map["msg"] ?: map["message"] ?: map["error"], fallback)

// Accepts a Map, a JSONObject or a string holding a JSON object; anything else yields null.
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
    is JSONObject -> buildMap {
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, value.opt(key))
        }
    }
    is String -> value.trim().takeIf { it.startsWith("{") }?.let {
        // Malformed JSON yields null instead of throwing.
        runCatching { asMap(JSONObject(it)) }.getOrNull()
    }
    else -> null
}

// Collects trimmed, non-blank, distinct strings from lists, arrays, JSON values or JSON text.
private fun asStringListOnlyStrings(value: Any?): List<String> {
    val list = when (value) {
        is List<*> -> value.mapNotNull { it?.toString()?.trim() }
        is Array<*> -> value.mapNotNull { it?.toString()?.trim() }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index)?.toString()?.trim()
        }
        is JSONObject -> asStringListOnlyStrings(asMap(value)?.get("value") ?: asMap(value)?.get("list") ?: asMap(value)?.get("items") ?: asMap(value)?.get("data"))
        is String -> when {
            value.trim().isBlank() -> emptyList()
            // A malformed array or object string yields an empty list.
            value.trim().startsWith("[") -> runCatching { asStringListOnlyStrings(JSONArray(value.trim())) }.getOrDefault(emptyList())
            value.trim().startsWith("{") -> runCatching { asStringListOnlyStrings(JSONObject(value.trim())) }.getOrDefault(emptyList())
            else -> listOf(value.trim())
        }
        else -> emptyList()
    }
    // Drops entries that were blank after trimming; distinct keeps the first occurrence, so order
    // is preserved.
    return list.filter { it.isNotBlank() }.distinct()
}

private fun asString(value: Any?, fallback: String = ""): String = when (value) {
    // JSON null is treated like a missing value, so the caller's fallback applies instead of the
    // text "null".
    null, JSONObject.NULL -> fallback
    is String -> value
    else -> value.toString()
}

private fun asLong(value: Any?, fallback: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: fallback
    is Boolean -> if (value) 1L else 0L
    else -> fallback
}

private fun asInt(value: Any?, fallback: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: fallback
    is Boolean -> if (value) 1 else 0
    else -> fallback
}

/**
 * Numbers are truncated by toInt first, so 0.5 counts as false and 1.9 as true; an empty string is
 * false, and unrecognized text falls back.
 */
private fun asBoolean(value: Any?, fallback: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "1", "true", "y", "yes" -> true
        "0", "false", "n", "no", "" -> false
        else -> fallback
    }
    else -> fallback
}

private fun isHttpUrl(value: String): Boolean =
    value.trim().startsWith("http://", ignoreCase = true) || value.trim().startsWith("https://", ignoreCase = true)
