package cn.valrorio.book.pages.book.car.claim_settlement

import android.graphics.Color
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * URL matches stop at whitespace, commas, closing brackets and braces, and '>', so links inside
 * JSON-like or tag-like text end at those delimiters.
 */
private val CLAIM_URL_PATTERN = Regex("""https?://[^\s,\]\}>]+""", RegexOption.IGNORE_CASE)

private fun Map<String, Any?>.hasClaimRouteFields(): Boolean {
    return containsKey("claimSettlement") || containsKey("claim_settlement") || containsKey("billId") || containsKey("bill")
}

// Turns a raw claim value (map, JSON text, list or plain text) into a typed list of images or links.
private fun resolveClaimSettlement(raw: Any?, depth: Int = 0): ClaimSettlementData {
    var value = raw
    asMap(value)?.let { map ->
        val nested = findClaimSettlementRaw(map, false)
        val mapRaw = map["value"] ?: map["values"] ?: map["urls"] ?: map["images"] ?: map["imgList"] ?: map["list"]
        val resources = asClaimResourceList(mapRaw, depth + 1)
        if (resources.isNotEmpty()) {
            val declared = asString(map["name"] ?: map["type"]).trim().lowercase()
            val declaredType = when {
                declared == "link" -> "link"
                // An undeclared type becomes "link" only for a single resource that is a PDF or
                // has no image extension; several resources always give "img".
                declared.isBlank() && resources.size == 1 && resources.first().looksLikeClaimLink() -> "link"
                else -> "img"
            }
            return ClaimSettlementData(declaredType, resources)
        }
        // The identity check and the depth cap stop the recursion when the nested value is the
        // input itself or nesting goes deep.
        if (nested != null && nested !== raw && depth < 5) {
            return resolveClaimSettlement(nested, depth + 1)
        }
    }
    // Arrays are typed "img" whatever their entries contain.
    if (value is JSONArray || value is List<*>) {
        return ClaimSettlementData("img", asClaimResourceList(value, depth + 1))
    }
    val text = asString(value).trim()
    if (text.isBlank()) return ClaimSettlementData()
    // Quoted text is decoded as a JSON string literal. The inequality check keeps a parse that
    // returns the same text from recursing.
    if (depth < 3 && text.firstOrNull() in setOf('{', '[', '"')) {
        value = runCatching { JSONTokener(text).nextValue() }.getOrNull()
        if (value !== null && value != text) return resolveClaimSettlement(value, depth + 1)
    }
    // Text that is a URL in full is typed "link" even when it ends in an image extension.
    if (text.isHttpUrl()) return ClaimSettlementData("link", listOf(text))
    val linksInText = CLAIM_URL_PATTERN.findAll(text)
        .map { it.value.trimEnd('\\', '"', '\'', '}', ']') }
        .map { it.replace("\\/", "/") }
        .distinct()
        .toList()
    return if (linksInText.isNotEmpty()) {
        ClaimSettlementData(
            if (linksInText.size == 1 && linksInText.first().looksLikeClaimLink()) "link" else "img",
            linksInText
        )
    } else {
        ClaimSettlementData()
    }
}

// Nested "bill", "data" and "params" maps are searched with their direct "value" included.
private fun findClaimSettlementRaw(source: Map<String, Any?>?, includeDirectValue: Boolean = true): Any? {
    if (source == null) return null
    return source["claimSettlement"]
        ?: source["claim_settlement"]
        ?: source["report"]
        ?: findClaimSettlementRaw(asMap(source["bill"]))
        ?: findClaimSettlementRaw(asMap(source["data"]))
        ?: findClaimSettlementRaw(asMap(source["params"]))
        ?: if (includeDirectValue) source["value"] else null
}

private fun asClaimResourceList(value: Any?, depth: Int = 0): List<String> {
    // Nesting deeper than 6 levels yields nothing rather than recursing further.
    if (value === null || depth > 6) return emptyList()
    return when (value) {
        is List<*> -> value.flatMap { asClaimResourceList(it, depth + 1) }
        is JSONArray -> (0 until value.length()).flatMap { asClaimResourceList(value.opt(it), depth + 1) }
        is Map<*, *>, is JSONObject -> {
            val map = asMap(value).orEmpty()
            asClaimResourceList(
                map["url"] ?: map["src"] ?: map["path"] ?: map["img"] ?: map["image"] ?: map["value"],
                depth + 1
            )
        }
        is String -> {
            val text = value.trim()
            if (text.isBlank()) emptyList()
            else if (text.firstOrNull() in setOf('[', '{', '"')) {
                val nestedValue = runCatching { JSONTokener(text).nextValue() }.getOrNull()
                if (nestedValue !== null && nestedValue != text) {
                    asClaimResourceList(nestedValue, depth + 1)
                } else {
                    listOf(text.replace("\\/", "/"))
                }
            } else {
                listOf(text.replace("\\/", "/"))
            }
        }
        else -> emptyList()
    }.map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
}

private fun ClaimSettlementData.hasClaimData(): Boolean {
    return value.any { it.isNotBlank() }
}

private fun ClaimSettlementData.claimSummary(): String {
    return "type=$name, count=${value.size}, first=${value.firstOrNull().claimResourceSummary()}"
}

private fun Any?.claimRawSummary(): String {
    return when (this) {
        null -> "null"
        is String -> "String(length=${length})"
        is Map<*, *> -> "Map(keys=${keys.map { it.toString() }.sorted().joinToString(",")})"
        is List<*> -> "List(size=${size})"
        is JSONObject -> "JSONObject(keys=${keys().asSequence().toList().sorted().joinToString(",")})"
        is JSONArray -> "JSONArray(size=${length()})"
        else -> this::class.java.simpleName
    }
}

private fun String?.claimResourceSummary(): String {
    val text = this.orEmpty().trim()
    if (text.isBlank()) return "empty"
    val host = text.indexOf("://").takeIf { it >= 0 }
        ?.let { text.substring(it + 3).substringBefore('/') }
        ?: "relative"
    return "$host(length=${text.length})"
}

private fun Any?.toClaimSettlementShareInfo(): ClaimSettlementShareInfo {
    val map = asMap(this).orEmpty()
    return ClaimSettlementShareInfo(
        asString(map["href"], asString(map["url"])),
        asString(map["title"]),
        asString(map["summary"], asString(map["description"])),
        asString(map["imageUrl"], asString(map["img"])),
        asBoolean(map["showItems"])
    )
}

private fun WebView.setClaimSettlementBackground(isDark: Boolean) {
    setBackgroundColor(if (isDark) Color.rgb(39, 39, 39) else Color.WHITE)
}

private fun WebView.configureClaimSettlementForceDark(isDark: Boolean) {
    // Force dark exists only from API 29; below that, only the background color changes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDark) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
    }
}

private fun String.isHttpUrl(): Boolean {
    return startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)
}

private fun String.looksLikeClaimLink(): Boolean {
    val text = lowercase()
    val path = text.substringBefore('?')
    // Any ".pdf" counts as a link; otherwise the query is ignored, so "a.jpg?x=1" is an image.
    return text.contains(".pdf") || !path.matches(Regex(""".*\.(jpg|jpeg|png|gif|webp|bmp)$"""))
}

private fun Map<String, Any?>.responseCode(): Int {
    return asInt(this["code"], asInt(this["status"]))
}

private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { item -> asString(item).trim().takeIf { it.isNotBlank() } }
        is JSONArray -> {
            val list = ArrayList<String>()
            for (index in 0 until value.length()) {
                val text = asString(value.opt(index)).trim().takeIf { it.isNotBlank() }
                if (text != null) {
                    list.add(text)
                }
            }
            list
        }
        is String -> {
            val text = value.trim()
            if (text.startsWith("[")) {
                // A malformed array string gives an empty list.
                runCatching { asStringList(JSONArray(text)) }.getOrDefault(emptyList())
            } else {
                listOf(text).filter { it.isNotBlank() }
            }
        }
        else -> emptyList()
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    // JSONObject.NULL, maps and lists fall back to the default.
    if (value != null && value != JSONObject.NULL) {
        if (value is String) return value
        if (value is Number || value is Boolean) return value.toString()
    }
    return defaultValue
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}
