package cn.valrorio.discover.services

import org.json.JSONArray
import org.json.JSONObject

val citywideService: CitywideService = CitywideService.getInstance()

/**
 * The code field wins; status is consulted only when code is missing or unparseable, and 0 results
 * when neither reads as a number.
 */
fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

fun Map<String, Any?>.toNewCarData(): NewCarData {
    return NewCarData(
        id = this["id"].asLong(),
        name = this["name"].asString(),
        img = this["img"].asString(),
        isVideo = this["isVideo"].asBoolean()
    )
}

fun NewCarData.toJsonText(): String {
    return JSONObject(
        mapOf(
            "id" to id,
            "name" to name,
            "img" to img,
            "isVideo" to isVideo
        )
    ).toString()
}

fun CitywideBrandItem.toRequestMap(): Map<String, Any?> {
    return mapOf(
        "carSeriesId" to carSeriesId,
        "carBrandId" to carBrandId,
        "brand" to brand,
        "series" to series
    )
}

fun CitywideCarParam.toRequestMap(): Map<String, Any?> {
    return mapOf(
        "userId" to userId,
        "location" to location,
        "brand" to brand.map { it.toRequestMap() },
        "priceRate" to priceRate,
        "carAge" to carAge,
        "cartype" to cartype,
        "outColor" to outColor,
        "innerColor" to innerColor,
        "gearbox" to gearbox,
        "vehicleMileage" to vehicleMileage,
        "displacement" to displacement,
        "environmentalStandard" to environmentalStandard,
        "fuel" to fuel,
        "driveMode" to driveMode,
        "zuowei" to zuowei,
        "pageIndex" to pageIndex,
        "pageSize" to pageSize,
        "search" to search,
        "type" to type
    )
}

fun JSONObject.toMap(): Map<String, Any?> {
    return buildMap {
        keys().forEach { key ->
            val value = opt(key)
            put(
                key,
                when (value) {
                    // JSONObject.NULL becomes Kotlin null so callers can test for null instead of
                    // the sentinel; nested objects and arrays stay as org.json values here.
                    JSONObject.NULL -> null
                    else -> value
                }
            )
        }
    }
}

fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            val value = opt(index)
            add(
                when (value) {
                    // Unlike toMap, nested objects and arrays are converted recursively, so the
                    // list holds only maps, lists and scalars.
                    JSONObject.NULL -> null
                    is JSONObject -> value.toMap()
                    is JSONArray -> value.toListValue()
                    else -> value
                }
            )
        }
    }
}

fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

fun Any?.asListValue(): List<Any?> {
    return when (this) {
        is List<*> -> this as List<Any?>
        is Array<*> -> toList()
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

fun Any?.asRecordList(): List<Map<String, Any?>> {
    // Elements that are not maps or JSON object text are dropped silently.
    return asListValue().mapNotNull { it.asMap() }
}

fun Any?.asStringList(): List<String> {
    return asListValue().mapNotNull { value ->
        value.asString().trim().takeIf { it.isNotEmpty() }
    }
}

fun Any?.asStringListMap(): Map<String, List<String>> {
    // Non-map input yields an empty map, never null.
    val map = asMap() ?: return emptyMap()
    return buildMap {
        map.forEach { (key, value) ->
            put(key, value.asStringList())
        }
    }
}

fun Any?.asString(): String {
    return when (this) {
        null, JSONObject.NULL -> ""
        is String -> this
        is Number, is Boolean -> toString()
        else -> ""
    }
}

fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        // Decimal strings such as "3.0" are truncated to their integer part.
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> this == "true" || this == "1"
        else -> defaultValue
    }
}
