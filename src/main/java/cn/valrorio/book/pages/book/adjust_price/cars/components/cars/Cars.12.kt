package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.State
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import org.json.JSONArray
import org.json.JSONObject

private fun asImageItemList(value: Any?): List<ImageItem> {
    if (value is ImageList) return asImageItemListTemp(value)
    if (value is ImageItem) return listOf(value)
    val list = asValueList(value)
    if (list.isNotEmpty()) {
        return list.mapIndexedNotNull { index, item ->
            val map = asMap(item)
            val mapped = map?.let { toImageItem(it) }
            if (mapped != null && mapped.url.isNotBlank()) mapped
            else asString(item).trim().ifBlank { null }?.let {
                ImageItem(
                    index,
                    url = it
                )
            }
        }
    }
    return asMapList(value).map { toImageItem(it) }.filter { it.url.isNotBlank() }
}

private fun asImageItemListTemp(value: ImageList): List<ImageItem> {
    val first = value.first.takeIf { it.isNotBlank() }?.let { ImageItem(url = it) }
    // The list comes first, so distinctBy keeps its entry when first repeats one of its urls; a
    // blank first is dropped.
    return (value.list + listOfNotNull(first)).distinctBy { it.url }
}

// The image address is taken from the first non-blank of several possible keys.
private fun toImageItem(value: Map<String, Any?>): ImageItem = ImageItem(
    asInt(value["sortIndex"]),
    asInt(value["type"]),
    asString(value["url"])
        .ifBlank { asString(value["src"]) }
        .ifBlank { asString(value["path"]) }
        .ifBlank { asString(value["image"]) }
        .ifBlank { asString(value["img"]) }
        .ifBlank { asString(value["first"]) }
        .ifBlank { asString(value["firstImg"]) }
        .ifBlank { asString(value["cover"]) }
        .ifBlank { asString(value["pic"]) },
    asString(value["remarks"])
)

/**
 * Zero is dropped because asInt also returns 0 for unreadable values; first-occurrence order is
 * kept.
 */
private fun normalizeIdList(ids: List<Any?>): List<Int> =
    ids.mapNotNull { asInt(it).takeIf { id -> id != 0 } }.distinct()

private fun toRequestIds(value: List<Any?>): List<Int> =
    value.mapNotNull { asInt(it).takeIf { id -> id != 0 } }.distinct()

/**
 * Whitespace-only strings and empty collections count as blank; numbers never do.
 */
private fun isBlankImageValue(value: Any?): Boolean =
    when (value) {
        null, JSONObject.NULL -> true
        is String -> value.trim().isEmpty()
        is List<*> -> value.isEmpty()
        is JSONArray -> value.length() == 0
        is Map<*, *> -> value.isEmpty()
        else -> false
    }


/**
 * Only a null value falls through to the next key, so a present but non-numeric "code" gives 0
 * without checking "status".
 */
private fun responseCode(value: Map<String, Any?>): Int =
    asInt(value["code"] ?: value["status"] ?: value["responseCode"])


/**
 * The cast does not check key types; a string that is not a JSON object gives null instead of
 * throwing.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? =
    when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> toMapValue(value)
        is String -> runCatching { toMapValue(JSONObject(value)) }.getOrNull()
        else -> null
    }

private fun asMapList(value: Any?): List<Map<String, Any?>> =
    when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> (0 until value.length()).mapNotNull { index -> asMap(value.opt(index)) }
        else -> emptyList()
    }

/**
 * A string yields values only if it starts with "[" or contains a comma; a malformed array gives
 * an empty list.
 */
private fun asValueList(value: Any?): List<Any?> =
    when (value) {
        is List<*> -> value.map { toJsonValue(it) }
        is JSONArray -> toListValue(value)
        is String -> {
            val text = value.trim()
            when {
                text.startsWith("[") -> runCatching { toListValue(JSONArray(text)) }.getOrDefault(emptyList())
                text.contains(",") -> text.split(",").map { it.trim() }.filter { it.isNotBlank() }
                else -> emptyList()
            }
        }
        else -> emptyList()
    }

private fun asStringList(value: Any?, defaultValue: List<String> = emptyList()): List<String> {
    val result = when (value) {
        is List<*> -> value.mapNotNull { it?.toString()?.trim()?.ifBlank { null } }
        is JSONArray -> (0 until value.length()).mapNotNull { index -> value.opt(index)?.toString()?.trim()?.ifBlank { null } }
        is String -> when {
            value.isBlank() -> emptyList()
            value.contains(",") -> value.split(",").map { it.trim() }.filter { it.isNotBlank() }
            else -> listOf(value)
        }
        else -> emptyList()
    }
    return result.ifEmpty { defaultValue }
}

private fun asCarportList(value: Any?, defaultValue: List<String> = emptyList()): List<String> {
    // A single string without a comma gives an empty list from asValueList, so asStringList
    // supplies it as one entry.
    val values = asValueList(value).ifEmpty { asStringList(value) }
    return values
        .map { asSelectorText(it).trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .ifEmpty { defaultValue }
}

/**
 * A map gives the first non-blank of these keys in this order.
 */
private fun asSelectorText(value: Any?, defaultValue: String = ""): String =
    when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> asMap(value)?.let { map ->
            listOf("value", "label", "name", "title", "text", "carport", "carportName", "storeName")
                .firstNotNullOfOrNull { key -> asString(map[key]).trim().takeIf { it.isNotBlank() } }
        } ?: defaultValue
    }

/**
 * JSONObject.NULL counts as missing rather than becoming the text "null".
 */
private fun asString(value: Any?, defaultValue: String = ""): String =
    when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        else -> value.toString()
    }

/**
 * Numbers are truncated, so 3.9 gives 3, but the string "3.9" fails to parse and gives the
 * default.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int =
    when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean =
    asBooleanOrNull(value) ?: defaultValue

/**
 * Unrecognised strings give null so the caller's default applies; 0.5 truncates to 0 and reads as
 * false.
 */
private fun asBooleanOrNull(value: Any?): Boolean? =
    when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "y", "yes", "true" -> true
            "0", "n", "no", "false" -> false
            else -> null
        }

        else -> null
    }

private fun toJsonValue(value: Any?): Any? =
    when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMapValue(value)
        is JSONArray -> toListValue(value)
        is Map<*, *> -> value.entries.mapNotNull { (key, item) -> key?.toString()?.let { it to toJsonValue(item) } }.toMap()
        is List<*> -> value.map { toJsonValue(it) }
        else -> value
    }

private fun toMapValue(value: JSONObject): Map<String, Any?> =
    value.keys().asSequence().associateWith { key -> toJsonValue(value.opt(key)) }

private fun toListValue(value: JSONArray): List<Any?> =
    (0 until value.length()).map { index -> toJsonValue(value.opt(index)) }

/**
 * Returns the lambda held at this moment; later changes to the state are not seen through it.
 */
private fun carsCallback(state: State<(List<Any?>) -> Unit>): (List<Any?>) -> Unit =
    state.value
