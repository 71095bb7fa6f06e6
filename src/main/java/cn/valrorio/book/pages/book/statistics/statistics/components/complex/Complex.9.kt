package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import cn.valrorio.book.services.ComplexDateRange
import cn.valrorio.book.services.ComplexDateRangeItem
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts a List, a JSONArray or JSON array text; malformed text gives an empty list, and elements
 * that don't convert to a map are dropped.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (i in 0 until length()) {
                opt(i).asMap()?.let(::add)
            }
        }
        is String -> {
            runCatching {
                JSONArray(this).toListValue().mapNotNull { it.asMap() }
            }.getOrDefault(emptyList())
        }
        else -> emptyList()
    }
}

/**
 * "realname" and "id" are fallbacks for "name" and "userId"; an entry is kept only if it has a
 * non-blank name or a non-zero id.
 */
private fun Any?.toPersonFilterRefList(): List<PersonFilterRef> {
    return asMapList().mapNotNull { item ->
        PersonFilterRef(
            name = item["name"].asString(item["realname"].asString()),
            userId = item["userId"].asLong(item["id"].asLong())
        ).takeIf { it.name.isNotBlank() || it.userId != 0L }
    }
}

private fun Any?.toLinkBookFilterRefList(): List<LinkBookFilterRef> {
    return asMapList().mapNotNull { item ->
        LinkBookFilterRef(
            bookId = item["bookId"].asLong(item["id"].asLong()),
            name = item["name"].asString(item["bookName"].asString())
        ).takeIf { it.name.isNotBlank() || it.bookId != 0L }
    }
}

private fun Any?.toBrandFilterInfo(): BrandFilterInfo? {
    val item = asMap() ?: return null
    return BrandFilterInfo(
        brand = item["brand"].asString(),
        carBrandId = item["carBrandId"].asString(item["brandId"].asString()),
        series = item["series"].asString(item["carSeries"].asString()),
        carSeriesId = item["carSeriesId"].asString(item["seriesId"].asString())
    )
}

/**
 * Each part missing from the input falls back to the matching part of defaultValue, not to the
 * whole default.
 */
private fun Any?.toComplexDateRange(defaultValue: ComplexDateRange): ComplexDateRange {
    return when (this) {
        is ComplexDateRange -> {
            // The items are copied so the result shares no item objects with the input range.
            ComplexDateRange(
                stock = stock.copy(),
                sold = sold.copy(),
                daily = daily.copy()
            )
        }
        else -> {
            // Accepts either the range itself or a wrapper holding it under "dateRange".
            val item = asMap()?.let { map ->
                map["dateRange"].asMap() ?: map
            } ?: return defaultValue
            ComplexDateRange(
                stock = item["stock"].toComplexDateRangeItem(defaultValue.stock),
                sold = item["sold"].toComplexDateRangeItem(defaultValue.sold),
                daily = item["daily"].toComplexDateRangeItem(defaultValue.daily)
            )
        }
    }
}

private fun Any?.toComplexDateRangeItem(defaultValue: ComplexDateRangeItem): ComplexDateRangeItem {
    return when (this) {
        is ComplexDateRangeItem -> copy()
        else -> {
            val item = asMap() ?: return defaultValue
            ComplexDateRangeItem(
                type = item["type"].asInt(defaultValue.type),
                calc = item["calc"].asBoolean(defaultValue.calc)
            )
        }
    }
}

private fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf("name" to name, "userId" to userId)
}

private fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf("bookId" to bookId, "name" to name)
}

private fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId
    )
}

private fun ComplexDateRange.toMapValue(): Map<String, Any?> {
    return mapOf(
        "stock" to stock.toMapValue(),
        "sold" to sold.toMapValue(),
        "daily" to daily.toMapValue()
    )
}

private fun ComplexDateRangeItem.toMapValue(): Map<String, Any?> {
    return mapOf("type" to type, "calc" to calc)
}

/**
 * Per bill, carType wins over carSystem; the first bill with either non-blank decides, and the
 * result is "" if none has one.
 */
private fun List<Bill>.resolveCarType(): String {
    return firstNotNullOfOrNull { it.carType.takeIf { item -> !item.isNullOrBlank() } ?: it.carSystem.takeIf { item -> !item.isNullOrBlank() } }.orEmpty()
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated (3.9 gives 3), but the string "3.9" does not parse and gives defaultValue.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Any string other than "1", "true" or "yes" (trimmed, any case) is false, never defaultValue.
 * Numbers are truncated first, so 0.5 gives false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> this.trim().lowercase() in listOf("1", "true", "yes")
        else -> defaultValue
    }
}

/**
 * Text that is not a JSON array becomes a single element: "abc" gives ["abc"], while
 * "[\"a\",\"\"]" gives ["a"].
 */
private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { it.asString().takeIf { item -> item.isNotBlank() } }
        is JSONArray -> buildList {
            for (i in 0 until length()) {
                opt(i).asString().takeIf { item -> item.isNotBlank() }?.let(::add)
            }
        }
        is String -> {
            // Without this check, blank text would fail to parse and come back as a one-element
            // list holding the blank string.
            if (isBlank()) {
                emptyList()
            } else {
                runCatching {
                    JSONArray(this).toListValue().mapNotNull { item ->
                        item.asString().takeIf { value -> value.isNotBlank() }
                    }
                }.getOrElse { listOf(this) }
            }
        }
        else -> emptyList()
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        when (val value = opt(key)) {
            // JSONObject.NULL becomes Kotlin null, so the as* readers fall back to their defaults
            // for it.
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList(length()) {
        for (i in 0 until length()) {
            add(
                when (val value = opt(i)) {
                    JSONObject.NULL -> null
                    is JSONObject -> value.toMapValue()
                    is JSONArray -> value.toListValue()
                    else -> value
                }
            )
        }
    }
}
