package cn.valrorio.shop.pages.shop.car.details

import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.ShopInfo
import org.json.JSONArray
import org.json.JSONObject

private fun detailsTabSeed(map: Map<String, Any?>): DetailsTabSeed {
    val payload = asMap(map["data"]) ?: map
    val bill = asMap(payload["bill"]) ?: filterBillFields(payload)
    // Takes the first positive id, trying sbId before billId and the bill before the payload. If
    // none is positive, it falls back to 0.
    val sbId = listOf(bill["sbId"], payload["sbId"], bill["billId"], payload["billId"])
        .map { asLong(it) }
        .firstOrNull { it > 0 }
        ?: 0L
    // Both the misspelled and the correct key are accepted.
    val toSetting = asBoolean(payload["toSettng"], asBoolean(payload["toSetting"], false))
    // The setting flag always opens tab 1, overriding the remembered tab. The result is clamped to
    // 0..1, so a stored 5 opens tab 1.
    val saved = if (toSetting) 1 else DetailsTabMemory.get(sbId)
    return DetailsTabSeed(sbId, saved.coerceIn(0, 1))
}

private fun toShopRouteMap(value: Any?): Map<String, Any?> {
    return when (value) {
        is ShopInfo -> mapOf("storeId" to value.storeId)
        is Shop -> mapOf(
            "storeId" to value.storeId,
            "market" to value.market,
            "storeRole" to value.storeRole,
            "carRefresh" to value.carRefresh,
            "carDelete" to value.carDelete,
            "owner" to mapOf("phone" to value.owner.phone)
        )
        else -> asMap(value) ?: emptyMap()
    }
}

private fun toRouteMap(shopCar: ShopCar): Map<String, Any?> {
    return mapOf(
        "sbId" to shopCar.sbId,
        "carId" to shopCar.carId,
        "billId" to shopCar.billId,
        "carSystem" to shopCar.carSystem,
        "carSystemEn" to shopCar.carSystemEn,
        "carType" to shopCar.carType,
        "shopPrice" to shopCar.shopPrice,
        "hallShopPrice" to shopCar.hallShopPrice,
        "externalBiddingPrice" to shopCar.externalBiddingPrice,
        "hallPrice" to shopCar.hallPrice,
        "floorPrice" to shopCar.floorPrice,
        "priceType" to shopCar.priceType,
        "hallPriceType" to shopCar.hallPriceType
    )
}

private fun toShareRouteJson(values: Map<String, Any?>, storeId: Long = 0L, saleStatus: String = ""): String {
    val payload = values.toMutableMap()
    // Existing values are overridden only by a positive storeId or non-blank saleStatus.
    if (storeId > 0) payload["storeId"] = storeId
    if (saleStatus.isNotBlank()) payload["saleStatus"] = saleStatus
    val json = JSONObject(payload.mapValues { (_, value) -> toJsonRouteValue(value) })
    return json.toString()
}

private fun toJsonRouteValue(value: Any?): Any {
    return when (value) {
        // Nulls become JSONObject.NULL so the key stays in the output instead of being dropped.
        // Unknown types fall through to toString().
        null,
        JSONObject.NULL -> JSONObject.NULL
        is JSONObject,
        is JSONArray,
        is String,
        is Number,
        is Boolean -> value
        is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }.mapValues { toJsonRouteValue(it.value) })
        is List<*> -> JSONArray().apply {
            value.forEach { put(toJsonRouteValue(it)) }
        }
        is ShopCar -> JSONObject(toRouteMap(value).mapValues { (_, it) -> toJsonRouteValue(it) })
        else -> value.toString()
    }
}

private fun isValidPriceTypeValue(value: String): Boolean {
    // After trimming, "0", "null" and "undefined" count as no price type, as does blank text.
    return value.trim().takeIf { it.isNotBlank() && it != "0" && it != "null" && it != "undefined" } != null
}

private fun responseCode(map: Map<String, Any?>): Int {
    // Reads "status" when "code" is missing, and gives 0 when both are missing.
    return asInt(map["code"], asInt(map["status"]))
}

private fun responseMsg(map: Map<String, Any?>, defaultMessage: String): String {
    return asString(map["msg"], defaultMessage).takeIf { it.isNotBlank() } ?: defaultMessage
}

private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        is ShopCar -> toRouteMap(value)
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    keys().forEach { key ->
        val item = opt(key)
        map[key] = if (item == JSONObject.NULL) null else item
    }
    return map
}

private fun JSONArray.toMapList(): List<Map<String, Any?>> {
    val list = mutableListOf<Map<String, Any?>>()
    for (index in 0 until length()) {
        // Elements that are not objects are skipped.
        asMap(opt(index))?.let { list.add(it) }
    }
    return list
}

private fun asListOfMaps(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> value.toMapList()
        is String -> runCatching { JSONArray(value).toMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null,
        JSONObject.NULL -> defaultValue
        is String -> value
        is Number,
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * A number is truncated before the zero test, so 0.5 gives false. An unrecognised string gives the
 * default.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "y", "yes", "是" -> true
            "0", "false", "n", "no", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
