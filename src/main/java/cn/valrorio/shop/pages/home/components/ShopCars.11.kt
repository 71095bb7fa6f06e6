package cn.valrorio.shop.pages.home.components

import cn.valrorio.shop.services.ShopCarBrandSelection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Key presence is enough, so a key mapped to null still marks the payload as a filter payload.
 */
private fun isShopFilterPayload(payload: Map<String, Any?>): Boolean {
    return payload.containsKey("brand") ||
        payload.containsKey("cartype") ||
        payload.containsKey("priceRate") ||
        payload.containsKey("gearbox") ||
        payload.containsKey("outColor") ||
        payload.containsKey("innerColor") ||
        payload.containsKey("carAge") ||
        payload.containsKey("environmentalStandard") ||
        payload.containsKey("fuel") ||
        payload.containsKey("driveMode") ||
        payload.containsKey("zuowei") ||
        payload.containsKey("vehicleMileage") ||
        payload.containsKey("displacement") ||
        payload.containsKey("carport") ||
        payload.containsKey("sort") ||
        payload.containsKey("markets")
}

private fun toShopBrandSelections(value: Any?): List<ShopCarBrandSelection> {
    if (value is List<*>) {
        return value.mapNotNull { toShopBrandSelection(it).takeIf { item -> item.brand.isNotBlank() || item.series.isNotBlank() } }
    }
    if (value is JSONArray) {
        return (0 until value.length()).mapNotNull {
            toShopBrandSelection(value.opt(it)).takeIf { item -> item.brand.isNotBlank() || item.series.isNotBlank() }
        }
    }
    // The map is built from a copy of the entries, so the identity check below only stops a
    // "brand" entry that holds the same object.
    val map = asMap(value)
    val selection = toShopBrandSelection(value)
    if (selection.brand.isBlank() && selection.series.isBlank()) {
        // Without a brand or series of its own, try the nested "brand" entry instead
        map?.get("brand")?.takeIf { it !== value }?.let { return toShopBrandSelections(it) }
        return emptyList()
    }
    return listOf(selection)
}

private fun toShopBrandSelection(value: Any?): ShopCarBrandSelection {
    // A plain string or number is taken as the brand name, leaving the ids and series blank.
    val map = asMap(value) ?: return ShopCarBrandSelection(brand = asString(value))
    return ShopCarBrandSelection(
        brand = asString(map["brand"], asString(map["brandName"])),
        carBrandId = asString(map["carBrandId"], asString(map["pinpaiId"])),
        series = asString(map["series"], asString(map["seriesName"], asString(map["chexi"]))),
        carSeriesId = asString(map["carSeriesId"], asString(map["chexiId"]))
    )
}

private fun toMarketIds(value: Any?): List<Long> {
    if (value is List<*>) {
        return value.mapNotNull { toMarketId(it).takeIf { id -> id > 0L } }
    }
    if (value is JSONArray) {
        return (0 until value.length()).mapNotNull { toMarketId(value.opt(it)).takeIf { id -> id > 0L } }
    }
    val map = asMap(value)
    // A bare map that has no "markets" key gives an empty list, even if it carries its own
    // storeId.
    map?.get("markets")?.takeIf { it !== value }?.let { return toMarketIds(it) }
    return emptyList()
}

/**
 * Returns 0 for anything unparseable, which callers treat as "no id" and drop.
 */
private fun toMarketId(value: Any?): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> {
            val map = asMap(value) ?: return 0L
            // "storeId" wins over "id"; {"id": 7} gives 7.
            asLong(map["storeId"], asLong(map["id"], 0L))
        }
    }
}

private fun withAllOption(options: List<String>): List<String> {
    // "全部" is placed first only when absent; for ["A","全部","A"] the result is ["A","全部"].
    return buildList {
        if ("全部" !in options) {
            add("全部")
        }
        options.forEach { if (it.isNotBlank() && it !in this) add(it) }
    }
}

private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to entry.value }
        is JSONObject -> {
            buildMap {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // JSON nulls stay as JSONObject.NULL here; the as* helpers turn them into
                    // defaults.
                    put(key, value.get(key))
                }
            }
        }
        is String -> {
            if (value.isBlank()) {
                null
            } else {
                try {
                    // An unparsable string gives null rather than an exception.
                    asMap(JSONObject(value))
                } catch (_: Exception) {
                    null
                }
            }
        }
        else -> null
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asStringList(value: Any?): List<String> {
    return when (value) {
        null, JSONObject.NULL -> emptyList()
        is JSONArray -> (0 until value.length()).mapNotNull { asString(value.opt(it)).trim().takeIf(String::isNotBlank) }
        is Collection<*> -> value.mapNotNull { asString(it).trim().takeIf(String::isNotBlank) }
        is Array<*> -> value.mapNotNull { asString(it).trim().takeIf(String::isNotBlank) }
        is String -> {
            val raw = value.trim()
            if (raw.isBlank()) {
                emptyList()
            } else if (raw.startsWith("[")) {
                runCatching {
                    val array = JSONArray(raw)
                    (0 until array.length()).mapNotNull { asString(array.opt(it)).trim().takeIf(String::isNotBlank) }
                }.getOrElse { listOf(raw) }
            } else if (raw.contains(",")) {
                // "a, b,,c" gives ["a","b","c"].
                raw.split(",").map { it.trim() }.filter { it.isNotBlank() }
            } else {
                listOf(raw)
            }
        }
        else -> emptyList()
    }
}
