/*
 * Turns the loosely typed payload of the custom item request into BookCustomItem lists. It accepts
 * lists, arrays, JSON arrays and JSON strings, and coerces each field leniently so that malformed
 * values become defaults instead of errors.
 */
@file:JvmName("BookItemsServiceKt")

package cn.valrorio.book.services

import org.json.JSONArray
import org.json.JSONObject

val bookItemsService: BookItemsService = BookItemsService.getInstance()

internal fun extractCustomItems(source: Any?, type: String, status: String): List<BookCustomItem> {
    val data = unwrapData(source)
    var records = data.asRecordList()
    // A payload that is itself a list of records is used as is; only a single record falls through
    // to the type-specific keys below.
    if (records.isNotEmpty()) return records.toCustomItems()

    val record = data.asMap().orEmpty()
    if (record.isEmpty()) return emptyList()

    records = when (type) {
        "car", "newCar", "daily", "bookDetail" -> {
            // Only the exact status "支出" selects costItems; any other status, including the
            // default, selects saleItems.
            val key = if (status == "支出") "costItems" else "saleItems"
            record[key].asRecordList()
        }

        else -> record["items"].asRecordList()
    }

    return records.toCustomItems()
}

private fun List<Map<String, Any?>>.toCustomItems(): List<BookCustomItem> {
    return mapNotNull { item ->
        val name = item["itemName"].asString(ifBlank = item["name"].asString())
        if (name.isBlank()) return@mapNotNull null

        // The id comes from "id", or from "itemId" when "id" is absent or not numeric.
        BookCustomItem(
            item["id"].asLong(item["itemId"].asLong()),
            name,
            item["name"].asString(),
            item["remarks"].asString(),
            item["bank"].asString(),
            item["cardNum"].asString(),
            item["sort"].asInt(),
            item["balance"].asDouble(),
        )
    }
}

private fun unwrapData(value: Any?): Any? {
    val event = value.asMap()
    // Peels a single "data" layer; a value that is not a map, or has no data entry, passes through
    // unchanged.
    return event?.get("data") ?: value
}

/**
 * Entries asMap cannot convert are skipped; a string is parsed as a JSON array and yields an empty
 * list if parsing fails.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (val value = this) {
        is List<*> -> value.mapNotNull { it.asMap() }
        is Array<*> -> value.mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                val item = value.opt(index).asMap()
                if (item != null) add(item)
            }
        }

        is String -> runCatching { JSONArray(value).asRecordList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asString(defaultValue: String = "", ifBlank: String = defaultValue): String {
    val value = when (val item = this) {
        null, JSONObject.NULL -> defaultValue
        is String -> item
        is Number, is Boolean -> item.toString()
        else -> defaultValue
    }

    // Blank results are replaced by ifBlank, which defaults to defaultValue.
    return value.ifBlank { ifBlank }
}

internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (val value = this) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    // Strings lose grouping commas and the listed currency marks before parsing, so "￥1,234.50元"
    // gives 1234.5; anything still unparsable gives defaultValue.
    return when (val value = this) {
        is Number -> value.toDouble()
        is String -> value
            .replace(",", "")
            .replace("，", "")
            .replace("¥", "")
            .replace("￥", "")
            .replace("元", "")
            .trim()
            .toDoubleOrNull()
            ?: defaultValue

        is Boolean -> if (value) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * The JVM name avoids a clash with the getter getBookItemsService that the top-level property
 * bookItemsService already compiles to.
 */
@JvmName("getBookItemsServiceCall") fun getBookItemsService() = bookItemsService
