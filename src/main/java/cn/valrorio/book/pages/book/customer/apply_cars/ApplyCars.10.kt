package cn.valrorio.book.pages.book.customer.apply_cars

import cn.valrorio.book.pages.book.customer.customer.components.shop_item.ShopItemData
import cn.valrorio.book.pages.book.customer.customer.components.shop_item.ShopItemImage
import org.json.JSONArray
import org.json.JSONObject

// JSON and map helpers used to read bill data for the apply-cars page.

private fun firstImage(bill: Map<String, Any?>): String {
    val direct = listOf("img", "image", "cover").firstNotNullOfOrNull { key ->
        bill[key].asString().trim().ifBlank { null }
    }
    if (!direct.isNullOrBlank()) return direct
    // Items in imgList may be plain strings or objects. For objects the keys url, src, path,
    // image, img are tried in that order, and "" is returned when nothing matches.
    return bill["imgList"].asValueList().firstNotNullOfOrNull { item ->
        item.asString().trim().ifBlank { null }
            ?: item.asMap()?.let { map ->
                map["url"].asString().trim()
                    .ifBlank { map["src"].asString().trim() }
                    .ifBlank { map["path"].asString().trim() }
                    .ifBlank { map["image"].asString().trim() }
                    .ifBlank { map["img"].asString().trim() }
                    .ifBlank { null }
            }
    }.orEmpty()
}

private fun Map<String, Any?>.toShopItemData(): ShopItemData {
    return ShopItemData(
        img = ShopItemImage(firstImage(this)),
        billType = this["billType"].asString().trim(),
        isNew = this["isNew"].asBoolean(),
        isEarnestMoney = this["isEarnestMoney"].asBoolean(),
        carType = this["carType"].asString().trim(),
        truckType = this["truckType"].asString().trim(),
        carSystem = this["carSystem"].asString().trim(),
        firstLicenceDate = this["firstLicenceDate"].asString().trim(),
        vehicleMileage = this["vehicleMileage"].asString().trim(),
        truckActuator = this["truckActuator"].asString().trim(),
        trailerType = this["trailerType"].asString().trim(),
        suspendType = this["suspendType"].asString().trim(),
        axlesNumber = this["axlesNumber"].asString().trim(),
        truckSeating = this["truckSeating"].asString().trim(),
        carMotor = this["carMotor"].asString().trim(),
        location = this["location"].asString().trim(),
        carLocation = this["carLocation"].asString().trim(),
        price = this["externalBiddingPrice"].asString().trim()
            .ifBlank { this["price"].asString().trim() }
            .ifBlank { this["salePrice"].asString().trim() },
        floorPrice = this["floorPrice"].asString().trim()
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // When "code" is missing or unparsable, "status" is used, and 0 when neither parses.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // A blank "msg" also falls back to the default, not only a missing one.
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

private fun Any?.resolvePayload(): Any? {
    val map = asMap() ?: return this
    // Fallback order is "data", then "info", then the whole object. A JSON null is already mapped
    // to null, so it also falls through.
    return map["data"] ?: map["info"] ?: this
}

private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    if (this is Map<*, *>) {
        return this.mapKeys { it.key.toString() }
    }
    if (this is JSONObject) {
        return this.toMapValue()
    }
    if (this is String) {
        // Text that is not a JSON object gives null instead of throwing.
        return runCatching { JSONObject(this).toMapValue() }.getOrNull()
    }
    return null
}

private fun Any?.asValueList(): List<Any?> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> this
        is Array<*> -> this.toList()
        is JSONArray -> this.toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number -> this.toString()
        is Boolean -> this.toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> {
            val text = this.trim()
            // Only "1", "true" in any letter case, or "是" count as true; any other text, including
            // "yes" or "2", is false.
            text == "1" || text.equals("true", ignoreCase = true) || text == "是"
        }
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = normalizeJsonValue(opt(key))
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> normalizeJsonValue(opt(index)) }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // Nested JSON is converted recursively, so callers only ever see maps, lists, null or
        // primitives.
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}
