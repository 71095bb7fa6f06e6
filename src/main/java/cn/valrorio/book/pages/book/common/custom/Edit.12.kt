package cn.valrorio.book.pages.book.common.custom

import org.json.JSONArray
import org.json.JSONObject

private fun CustomEditItem.toRouteMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "itemId" to id,
        "itemName" to itemName,
        "name" to itemName,
        "remarks" to remarks,
        "sort" to sort,
        "index" to index,
    )

private fun Any?.toCustomEditBook(): CustomEditBook {
    val map = asMap() ?: return CustomEditBook()
    return CustomEditBook(
        bookId = map["bookId"].asLong(),
        bookRole = map["bookRole"].asBoolean(),
        managerRole = map["managerRole"].asBoolean()
    )
}

private fun CustomEditBook.toRouteMap(): Map<String, Any?> = mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
    )

private fun Any?.unwrapData(): Any? {
    val map = asMap()
    // A missing or null "data" entry falls back to the whole value rather than returning null.
    return map?.get("data") ?: this
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" wins; "status" is used only when "code" is absent or unparseable, and 0 when neither
    // is.
    return get("code").asInt(get("status").asInt())
}

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    val message = get("msg").asString(get("message").asString(defaultValue))
    return message.ifBlank { defaultValue }
}

// Route arguments may arrive directly or wrapped under "param" or "data".
private fun Map<String, Any?>.unwrapRouteParams(): Map<String, Any?> {
    val directParams = get("param").asMap()
    val dataParams = get("data").asMap()
    return when {
        // Top-level keys take priority over the "param" wrapper, and "param" over "data"; if none
        // match, the map is returned unchanged.
        hasCustomEditRouteKeys() -> this
        directParams?.hasCustomEditRouteKeys() == true -> directParams
        dataParams?.hasCustomEditRouteKeys() == true -> dataParams
        else -> this
    }
}

private fun Map<String, Any?>.hasCustomEditRouteKeys(): Boolean {
    return containsKey("type") ||
            containsKey("book") ||
            containsKey("bookId") ||
            containsKey("customItems") ||
            containsKey("items") ||
            containsKey("title")
}

private fun Any?.asMap(): Map<String, Any?>? {
    val value = this ?: return null
    if (value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, entryValue) -> key.toString() to entryValue }
        is JSONObject -> value.toMap()
        is String -> {
            // Malformed JSON text yields null instead of throwing.
            runCatching { JSONObject(value).toMap() }.getOrNull()
        }

        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // opt keeps JSONObject.NULL and nested JSON values as they are; the as* helpers convert
        // them later.
        map[key] = opt(key)
    }
    return map
}

private fun Any?.asRecordList(): List<Map<String, Any?>> {
    val value = this ?: return emptyList()
    if (value == JSONObject.NULL) return emptyList()
    return when (value) {
        is List<*> -> value.mapNotNull { it.asMap() }
        is Array<*> -> value.mapNotNull { it.asMap() }
        is JSONArray -> value.toListValue().mapNotNull { it.asMap() }
        is String -> {
            // Malformed text gives an empty list, and elements that are not objects are dropped.
            runCatching { JSONArray(value).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        }

        else -> emptyList()
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until length()) {
            list.add(opt(index))
        }
    return list
}

private fun Any?.asString(defaultValue: String = ""): String {
    val value = this ?: return defaultValue
    if (value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    val value = this ?: return defaultValue
    if (value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: value.trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    val value = this ?: return defaultValue
    if (value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: value.trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    val value = this ?: return defaultValue
    if (value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            when (value.trim().lowercase()) {
                "1", "true", "y", "yes" -> true
                "0", "false", "n", "no" -> false
                else -> defaultValue
            }
        }

        else -> defaultValue
    }
}

// Surrogate halves and common symbol/emoji code points.
private fun Char.shouldStripFromCustomName(): Boolean {
    // Each UTF-16 unit is tested alone, so a character above U+FFFF is removed by dropping both of
    // its surrogate halves.
    return code in 0xD800..0xDFFF ||
            code in 0x203C..0x3299 ||
            code in 0x2122..0x2B55 ||
            this == 0x303D.toChar() ||
            this == 0x00A9.toChar() ||
            this == 0x00AE.toChar() ||
            this == 0x3030.toChar()
}
