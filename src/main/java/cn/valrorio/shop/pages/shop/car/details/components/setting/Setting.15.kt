package cn.valrorio.shop.pages.shop.car.details.components.setting

import org.json.JSONObject

private fun Any.toSettingCar(): SettingCar {
    return when (this) {
        is SettingCar -> this
        else -> {
            // Input that is not map-like, including unparsable JSON, gives an all-default car
            // instead of throwing.
            val car = (this as? Any)?.asMap() ?: return SettingCar()
            SettingCar(
                id = car["id"].asLong(),
                sbId = car["sbId"].asLong(),
                billId = car["billId"].asLong(),
                storeId = car["storeId"].asLong(),
                bookId = car["bookId"].asLong(),
                colleagueMode = car["colleagueMode"].asString(),
                colleaguePrice = car["colleaguePrice"].asString(),
                from = (car["from"] as? Any)?.toSettingCarUserRef() ?: SettingCarUserRef(),
                citywideOrder = (car["citywideOrder"] as? Any)?.toSettingCitywideOrder() ?: SettingCitywideOrder(),
                shop = (car["shop"] as? Any)?.toSettingCarShop() ?: SettingCarShop(),
                oilCost = (car["oilCost"] as? Any)?.toSettingOilCost() ?: SettingOilCost()
            )
        }
    }
}

private fun Any.toSettingCarUserRef(): SettingCarUserRef {
    val map = asMap() ?: return SettingCarUserRef()
    return SettingCarUserRef(userId = map["userId"].asLong())
}

private fun Any.toSettingCitywideOrder(): SettingCitywideOrder {
    val map = asMap() ?: return SettingCitywideOrder()
    return SettingCitywideOrder(
        status = map["status"].asString("未申请"),
        applyStatus = map["applyStatus"].asString("待处理")
    )
}

private fun Any.toSettingCarShop(): SettingCarShop {
    val map = asMap() ?: return SettingCarShop()
    return SettingCarShop(storePortrait = map["storePortrait"].asString())
}

private fun Any.toSettingOilCost(): SettingOilCost {
    val map = asMap() ?: return SettingOilCost()
    return SettingOilCost(location = (map["location"] as? Any)?.toSettingLocationData() ?: SettingLocationData())
}

private fun Any.toSettingLocationData(): SettingLocationData {
    val map = asMap() ?: return SettingLocationData()
    return SettingLocationData(
        location = (map["location"] as? Any)?.toSettingLocationPoint() ?: SettingLocationPoint(),
        title = map["title"].asString()
    )
}

private fun Any.toSettingLocationPoint(): SettingLocationPoint {
    val map = asMap() ?: return SettingLocationPoint()
    return SettingLocationPoint(
        lng = map["lng"].asString(),
        lat = map["lat"].asString()
    )
}

/**
 * This nests title and lng/lat in the same shape that toSettingLocationData reads.
 */
private fun SettingStoreLocation.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "address" to address,
        "province" to province,
        "city" to city,
        "location" to mapOf(
            "title" to location.title,
            "location" to mapOf(
                "lng" to location.location.lng,
                "lat" to location.location.lat
            )
        )
    )
}

private fun Any.toSettingShop(): SettingShop {
    return when (this) {
        is SettingShop -> this
        else -> {
            val shop = (this as? Any)?.asMap() ?: return SettingShop()
            SettingShop(
                storeId = shop["storeId"].asLong(),
                market = shop["market"].asBoolean(),
                storeRole = shop["storeRole"].asString(),
                carRefresh = shop["carRefresh"].asString(),
                carDelete = shop["carDelete"].asString(),
                owner = (shop["owner"] as? Any)?.toSettingShopOwner() ?: SettingShopOwner()
            )
        }
    }
}

private fun Any.toSettingShopOwner(): SettingShopOwner {
    val map = asMap() ?: return SettingShopOwner()
    return SettingShopOwner(phone = map["phone"].asString())
}

// Reads "code", falling back to "status" when "code" is missing or not numeric.
private fun Map<String, Any?>.responseCode(): Int {
    return get("code").asInt(get("status").asInt())
}

private fun Map<String, Any?>.responseMsg(default: String): String {
    // A "msg" that is present but blank or only whitespace also falls back to the default.
    return get("msg").asString(default).ifBlank { default }
}

private fun Any?.asMapValue(key: String): String {
    return (asMap() ?: emptyMap())[key].asString()
}

// Accepts a Map, a JSONObject or a JSON string; anything else (or unparsable JSON) yields null.
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val target = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = opt(key)
        // JSON nulls become real null so the as* readers treat them like a missing key and return
        // their defaults.
        target[key] = if (value == JSONObject.NULL) null else value
    }
    return target
}

/**
 * Nested objects and arrays give the default instead of their JSON text.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Non-numeric strings such as "abc" give the default, and true gives 1.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Fractional strings truncate toward zero, e.g. "200.9" gives 200 and "-1.5" gives -1; a Long
 * beyond Int range keeps only its low 32 bits.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Numbers go through toInt first, so 0.5 counts as false; strings outside both lists give the
 * default, not false.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "true", "1", "yes", "y", "是" -> true
            "false", "0", "no", "n", "否" -> false
            else -> default
        }
        else -> default
    }
}
