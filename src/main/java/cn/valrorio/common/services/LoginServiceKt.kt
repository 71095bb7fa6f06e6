/*
 * Converts login-log records into nested plain maps, and turns loosely typed server maps into
 * book, bookset and shop database entities. Input values may be Kotlin maps and lists or org.json
 * objects. The private helpers unwrap JSON containers into maps and lists, then coerce each field
 * with a fallback instead of throwing. Missing or malformed fields therefore become zero, an empty
 * string or false. Each entity also keeps its whole source map as JSON text in jsonData.
 */
@file:JvmName("LoginServiceKt")

package cn.valrorio.common.services

import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.database.entities.ShopEntity

import org.json.JSONArray
import org.json.JSONObject

/**
 * Captured once when this file's class initializes.
 */
val loginService: LoginService = LoginService.getInstance()
/**
 * The property above already compiles to a static getLoginService getter on the JVM, so this
 * function needs another JVM name to avoid clashing with it.
 */
@JvmName("getLoginServiceCall") fun getLoginService() = loginService

/**
 * Builds a nested map in which info, device and location each become their own map, while flat
 * fields are copied as they are.
 */
internal fun toMap(request: LoginLogRequest): Map<String, Any?> = mapOf(
    "userId" to request.userId,
    "info" to toMap(request.info)
)

private fun toMap(info: LoginLogInfo): Map<String, Any?> = mapOf(
    "loginType" to info.loginType,
    "loginToken" to info.loginToken,
    "ua" to info.ua,
    "deviceUuid" to info.deviceUuid,
    "device" to toMap(info.device),
    "location" to toMap(info.location),
    "version" to info.version,
    "time" to info.time
)

private fun toMap(device: LoginLogDeviceInfo): Map<String, Any?> = mapOf(
    "version" to device.version,
    "deviceId" to device.deviceId,
    "platform" to device.platform,
    "system" to device.system,
    "model" to device.model,
    "brand" to device.brand
)

private fun toMap(location: LoginLogLocationInfo): Map<String, Any?> = mapOf(
    "latitude" to location.latitude,
    "longitude" to location.longitude,
    "address" to location.address,
    "province" to location.province,
    "city" to location.city,
    "district" to location.district,
    "street" to location.street
)

/**
 * Boolean flags are stored as 1 or 0: managerRole "1" or true gives 1, while "yes" or a missing
 * key gives 0. The owner field is stored as JSON text, and jsonData keeps the whole source map,
 * including fields that have no column.
 */
internal fun Map<String, Any?>.toBookEntity(userId: Long, sortOrder: Int): BookEntity = BookEntity(
    userId = userId,
    bookId = asLong(this["bookId"]),
    bookName = asString(this["bookName"]),
    bookType = asString(this["bookType"]),
    bookRole = asString(this["bookRole"]),
    roleName = asString(this["roleName"]),
    managerRole = if (asBoolean(this["managerRole"])) 1 else 0,
    contactCount = asInt(this["contactCount"]),
    stockCount = asInt(this["stockCount"]),
    adjustPrice = if (asBoolean(this["adjustPrice"])) 1 else 0,
    owner = stringifyJsonValue(this["owner"]),
    sortOrder = sortOrder,
    jsonData = stringifyJsonValue(this)
)

/**
 * The caller passes in sortOrder, so the stored order is the position the caller chose. A missing
 * bsId or uid becomes 0.
 */
internal fun Map<String, Any?>.toBooksetEntity(userId: Long, sortOrder: Int): BooksetEntity = BooksetEntity(
    userId = userId,
    bsId = asLong(this["bsId"]),
    name = asString(this["name"]),
    members = asInt(this["members"]),
    uid = asLong(this["uid"]),
    role = asString(this["role"]),
    date = asString(this["date"]),
    sortOrder = sortOrder,
    jsonData = stringifyJsonValue(this)
)

internal fun Map<String, Any?>.toShopEntity(userId: Long, sortOrder: Int): ShopEntity = ShopEntity(
    userId = userId,
    storeId = asLong(this["storeId"]),
    storeName = asString(this["storeName"]),
    storeNumber = asString(this["storeNumber"]),
    contactCount = asInt(this["contactCount"]),
    stockCount = asInt(this["stockCount"]),
    vipStatus = asString(this["vipStatus"]),
    sharePrize = if (asBoolean(this["sharePrize"])) 1 else 0,
    sortOrder = sortOrder,
    jsonData = stringifyJsonValue(this)
)

private fun Map<String, Any?>.responseCode(): Int {
    // Prefers code and falls back to status only when code is absent or not numeric. For example,
    // {"status": 200} gives 200, and with neither key present the result is 0.
    return asInt(this["code"], asInt(this["status"]))
}

/**
 * Accepts either a Kotlin map or an org.json object under the key. Any other value, including a
 * missing key, gives null.
 */
private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    val value = this[key]
    return when {
        value is Map<*, *> -> value as Map<String, Any?>
        value is JSONObject -> value.toMap()
        else -> null
    }
}

/**
 * Keeps only the items that are maps or JSON objects and drops all others. A missing key, or a
 * value that is neither a list nor a JSONArray, gives an empty list.
 */
private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> {
    val value = this[key] ?: return emptyList()
    val resolvedList = mutableListOf<Map<String, Any?>>().also { collector ->
        when (value) {
            is List<*> -> {
                value.forEach { item ->
                    @Suppress("UNCHECKED_CAST")
                    (item as? Map<String, Any?>)?.let(collector::add)
                }
            }

            is JSONArray -> {
                for (index in 0 until value.length()) {
                    val item = value.opt(index)
                    if (item is JSONObject) {
                        val itemMap = item.toMap()
                        if (itemMap != null) {
                            collector.add(itemMap)
                        }
                    }
                }
            }
        }
    }
    return resolvedList
}

/**
 * Normalizes every value recursively, so nested objects and arrays become maps and lists.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    // JSONObject.NULL becomes a real null, so later coercion treats it like a missing value.
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> mutableListOf<Any?>().also { collector ->
        for (index in 0 until value.length()) {
            collector.add(normalizeJsonValue(value.opt(index)))
        }
    }

    else -> value
}

private fun asString(value: Any?): String {
    return when (value) {
        // Null and JSON null both become an empty string, and any other value uses toString, so 12
        // gives "12".
        null, JSONObject.NULL -> ""
        is String -> value
        else -> value.toString()
    }
}

/**
 * Numbers are truncated, not rounded, so 3.9 gives 3. A string must parse as a whole number, so
 * "12" gives 12 but "1.5" gives the default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: default
        else -> default
    }
}

/**
 * Uses the same rules as asLong, but a Long outside the Int range keeps only its low 32 bits.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        else -> default
    }
}

private fun asDouble(value: Any?, default: Double = 0.0): Double {
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: default
        else -> default
    }
}

/**
 * Only the exact strings "true" and "1" count as true, so "TRUE" gives false. Any nonzero number
 * is true, and other types give the default.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "true" || value == "1"
        else -> default
    }
}

/**
 * Maps and lists are rendered through org.json as JSON text, and null gives an empty string rather
 * than "null".
 */
private fun stringifyJsonValue(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> ""
        is JSONObject, is JSONArray -> value.toString()
        is Map<*, *> -> JSONObject(value).toString()
        is List<*> -> JSONArray(value).toString()
        else -> value.toString()
    }
}
