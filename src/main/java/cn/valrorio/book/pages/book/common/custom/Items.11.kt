package cn.valrorio.book.pages.book.common.custom

import cn.valrorio.core.database.entities.BookEntity
import org.json.JSONArray
import org.json.JSONObject

// Helpers that convert loose route and JSON values into custom-item models.

private fun CustomItemsOption.toRouteMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "itemName" to itemName,
    "sort" to sort,
)

private fun Any?.toCustomItemsBookInfo(): CustomItemsBookInfo {
    val map = asMap() ?: return CustomItemsBookInfo()
    return CustomItemsBookInfo(
        bookId = map["bookId"].asLong(),
        bookRole = map["bookRole"].asString(),
        managerRole = map["managerRole"].asBoolean(),
        customItem = map["customItem"].asBoolean(),
    )
}

private fun BookEntity.toCustomItemsBookInfo(fallback: CustomItemsBookInfo): CustomItemsBookInfo {
    val json = jsonData.asMap().orEmpty()
    val booksetJson = json["bookset"].asMap()
    // customItem prefers bookset.customItem, then top-level customItem, then the fallback;
    // unparsable jsonData leaves only the fallback.
    return CustomItemsBookInfo(
        bookId = bookId,
        bookRole = bookRole.trim(),
        managerRole = managerRole > 0,
        customItem = booksetJson?.get("customItem").asBoolean(json["customItem"].asBoolean(fallback.customItem)),
    )
}

private fun CustomItemsBookInfo.toRouteMap(): Map<String, Any?> = mapOf(
    "bookId" to bookId,
    "bookRole" to bookRole,
    "managerRole" to managerRole,
    "customItem" to customItem,
)

private fun Map<String, Any?>.unwrapRouteParams(): Map<String, Any?> {
    val paramMap = get("param").asMap()
    val dataMap = get("data").asMap()
    // Top-level keys win; "param" and then "data" are searched only when the top level has no
    // route key, and the map itself is returned if neither nested map has one.
    if (hasCustomItemsRouteKeys()) return this
    if (paramMap != null && paramMap.hasCustomItemsRouteKeys()) return paramMap
    if (dataMap != null && dataMap.hasCustomItemsRouteKeys()) return dataMap
    return this
}

private fun Map<String, Any?>.hasCustomItemsRouteKeys(): Boolean =
    containsKey("type") ||
        containsKey("event") ||
        containsKey("callbackId") ||
        containsKey("book") ||
        containsKey("bookId") ||
        containsKey("customItems") ||
        containsKey("title")

private fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        // JSONObject.NULL is treated like a Kotlin null, so absent and JSON-null values behave
        // alike.
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // opt keeps nested JSONObject and JSONArray values as they are; asMap and asRecordList
        // convert them when read.
        result[key] = opt(key)
    }
    return result
}

private fun Any?.asRecordList(): List<Map<String, Any?>> =
    when (this) {
        null, JSONObject.NULL -> emptyList()
        is List<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is String -> runCatching {
            // Malformed JSON yields an empty list, and elements that are not objects are dropped.
            JSONArray(this).toListValue().mapNotNull { item -> item.asMap() }
        }.getOrDefault(emptyList())
        else -> emptyList()
    }

private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) result += opt(index)
    return result
}

/**
 * Maps, lists and other objects give the default rather than their toString.
 */
private fun Any?.asString(defaultValue: String = ""): String =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }

/**
 * Decimal strings are truncated, so "3.7" gives 3; unparsable text gives the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }

private fun Any?.asLong(defaultValue: Long = 0L): Long =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }

/**
 * Numbers go through toInt first, so 0.5 reads as false; unrecognised strings give the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes", "y", "是" -> true
            "0", "false", "no", "n", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
