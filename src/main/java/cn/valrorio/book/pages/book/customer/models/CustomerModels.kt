/*
 * Turns a loosely typed customer record into a CustomerListItem and its nested bill, person, car
 * brand and sold objects. The record may hold org.json objects, JSON text, or numbers and flags
 * sent as strings. createCustomerListItem first normalizes values so JSONObject and JSONArray
 * become Map and List. Each field then goes through a lenient as* converter that returns a default
 * (empty string, 0, false, empty list) instead of throwing. Nested records pass through asRecord,
 * and each to* builder treats a missing record as an empty map, so every nested object is still
 * built. The car image URL is found by probing several key names, searching nested maps and lists.
 */
package cn.valrorio.book.pages.book.customer.models

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerBillInfo
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemCarBrand
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemCarImage
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemDisCarSystem
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerItemPerson
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerSoldInfo
import org.json.JSONArray
import org.json.JSONObject

fun createCustomerListItem(data: Map<String, Any?>): CustomerListItem {
    // Normalizing up front means the converters below see Map and List instead of JSONObject and
    // JSONArray. Strings that contain JSON text stay strings and are parsed later by asRecord,
    // asRecordList or asStringList.
    val raw = normalizedRecord(data)
    return CustomerListItem(
        id = asLong(raw["id"]),
        followPersonId = asLong(raw["followPersonId"]),
        noAuth = asBoolean(raw["noAuth"]),
        noSold = asBoolean(raw["noSold"]),
        readStatus = asString(raw["readStatus"]),
        type = asString(raw["type"]),
        sell = asBoolean(raw["sell"]),
        matchCount = asInt(raw["matchCount"]),
        bidsReadStatus = asString(raw["bidsReadStatus"]),
        customerOrigin = asString(raw["customerOrigin"]),
        nickname = asString(raw["nickname"]),
        sex = asString(raw["sex"]),
        level = asInt(raw["level"]),
        imgList = asStringList(raw["imgList"]),
        targetCarId = asLong(raw["targetCarId"]),
        targetType = asString(raw["targetType"]),
        bindBill = toCustomerBillInfo(asRecord(raw["bindBill"])),
        bill = toCustomerBillInfo(asRecord(raw["bill"])),
        disCarSystem = toCustomerItemDisCarSystem(asRecord(raw["disCarSystem"])),
        disFirstLicenceDate = asString(raw["disFirstLicenceDate"]),
        createPerson = toCustomerItemPerson(asRecord(raw["createPerson"])),
        createTime = asString(raw["createTime"]),
        followPerson = toCustomerItemPerson(asRecord(raw["followPerson"])),
        followCount = asInt(raw["followCount"]),
        lastFollowTime = asString(raw["lastFollowTime"]),
        nextFollowDate = asString(raw["nextFollowDate"]),
        buyType = asString(raw["buyType"]),
        startPrice = asString(raw["startPrice"]),
        endPrice = asString(raw["endPrice"]),
        carTypes = asStringList(raw["carTypes"]),
        carAge = asString(raw["carAge"]),
        startAge = asString(raw["startAge"]),
        endAge = asString(raw["endAge"]),
        carBrands = asRecordList(raw["carBrands"]).map(::toCustomerItemCarBrand),
        outColors = asStringList(raw["outColors"]),
        innerColors = asStringList(raw["innerColors"]),
        buyPoints = asStringList(raw["buyPoints"]),
        remarks = asString(raw["remarks"]),
        sold = toCustomerSoldInfo(asRecord(raw["sold"])),
        costMoney = asDouble(raw["costMoney"]),
        saleMoney = asDouble(raw["saleMoney"]),
        profitMoney = asDouble(raw["profitMoney"]),
        delApprove = asInt(raw["delApprove"]),
        failApprove = asInt(raw["failApprove"]),
        raw = raw,
    )
}

/**
 * An absent or unparseable person still yields an object, with userId 0 and empty strings.
 */
private fun toCustomerItemPerson(map: Map<String, Any?>?): CustomerItemPerson {
    val raw = map ?: emptyMap()
    return CustomerItemPerson(
        userId = asLong(raw["userId"]),
        phone = asString(raw["phone"]),
        name = asString(raw["name"]),
        portrait = asString(raw["portrait"]),
    )
}

/**
 * Takes a non-null map because asRecordList has already dropped entries that could not be turned
 * into records.
 */
private fun toCustomerItemCarBrand(map: Map<String, Any?>): CustomerItemCarBrand {
    return CustomerItemCarBrand(
        brand = asString(map["brand"]),
        series = asString(map["series"]),
        carSeriesId = asString(map["carSeriesId"]),
    )
}

private fun toCustomerItemDisCarSystem(map: Map<String, Any?>?): CustomerItemDisCarSystem {
    val raw = map ?: emptyMap()
    return CustomerItemDisCarSystem(
        carSystem = asString(raw["carSystem"]),
    )
}

/**
 * Fallbacks work in two ways. The asString/asLong default is used only when the first key is
 * absent, null, non-scalar or (for numbers) unparseable, so {"id":"42"} gives billId 42. A present
 * but empty carSystem "" stays empty rather than falling back to carSeries.
 */
private fun toCustomerBillInfo(map: Map<String, Any?>?): CustomerBillInfo {
    val raw = map ?: emptyMap()
    return CustomerBillInfo(
        billId = asLong(raw["billId"], asLong(raw["id"])),
        carSystem = asString(raw["carSystem"], asString(raw["carSeries"])),
        firstLicenceDate = asString(raw["firstLicenceDate"], asString(raw["firstLicenseDate"])),
        getCarChannel = asString(raw["getCarChannel"]),
        billType = asString(raw["billType"]),
        carImage = CustomerItemCarImage(
            first = customerCarImageUrl(raw),
        ),
        loans = asBoolean(raw["loans"]),
        isNew = asBoolean(raw["isNew"]),
        isEarnestMoney = asBoolean(raw["isEarnestMoney"]),
        carType = asString(raw["carType"]),
        truckType = asString(raw["truckType"]),
        vehicleMileage = asString(raw["vehicleMileage"], asString(raw["mileage"])),
        truckActuator = asString(raw["truckActuator"]),
        trailerType = asString(raw["trailerType"]),
        suspendType = asString(raw["suspendType"]),
        axlesNumber = asString(raw["axlesNumber"]),
        truckSeating = asString(raw["truckSeating"]),
        carMotor = asString(raw["carMotor"]),
        location = asString(raw["location"]),
        carLocation = asString(raw["carLocation"]),
        externalBiddingPrice = asString(raw["externalBiddingPrice"]).ifBlank {
            // The price chains use ifBlank, so blank values also fall through, unlike the defaults
            // above. For example, externalBiddingPrice "" and price "  " with salePrice "9.8"
            // gives "9.8".
            asString(raw["price"])
        }.ifBlank {
            asString(raw["salePrice"])
        },
        floorPrice = asString(raw["floorPrice"]).ifBlank {
            // Same blank-skipping order for the floor price: floorPrice, then shopFloorPrice, then
            // storeFloorPrice, else "".
            asString(raw["shopFloorPrice"])
        }.ifBlank {
            asString(raw["storeFloorPrice"])
        },
        raw = raw,
    )
}

/**
 * Keys are tried in this order and the first non-blank URL wins. For example, carImage "" with
 * imgList ["a.jpg"] returns "a.jpg".
 */
private fun customerCarImageUrl(raw: Map<String, Any?>): String {
    val candidates = listOf(
        "carImage",
        "carImg",
        "imgList",
        "image",
        "img",
        "cover",
        "firstImage",
    )
    // forEach is inline, so the return inside the lambda leaves customerCarImageUrl itself as soon
    // as a URL is found.
    candidates.forEach { key ->
        asFirstImageUrl(raw[key]).takeIf { it.isNotBlank() }?.let { return it }
    }
    return ""
}

/**
 * Digs recursively into strings, maps, JSON objects, collections and arrays, and returns the first
 * non-blank string it reaches, or "" when nothing matches.
 */
private fun asFirstImageUrl(value: Any?): String {
    when (value) {
        null, JSONObject.NULL -> return ""
        is String -> {
            // Text wrapped in braces or brackets is parsed as JSON, and a parse failure gives ""
            // rather than the text itself. "[bad]" returns "", while "[bad" is not fully bracketed
            // and is returned as is.
            val text = value.trim()
            return when {
                text.startsWith("{") && text.endsWith("}") -> {
                    runCatching { asFirstImageUrl(toMapValue(JSONObject(text))) }.getOrDefault("")
                }

                text.startsWith("[") && text.endsWith("]") -> {
                    runCatching { asFirstImageUrl(toListValue(JSONArray(text))) }.getOrDefault("")
                }

                else -> text
            }
        }

        is Map<*, *>, is JSONObject -> {
            // Direct keys are checked before list keys, so a map holding both "url" and "images"
            // yields the url value.
            val map = asRecord(value) ?: emptyMap()
            listOf("first", "url", "src", "path", "image", "img", "cover").forEach { key ->
                asFirstImageUrl(map[key]).takeIf { it.isNotBlank() }?.let { return it }
            }
            listOf("list", "urls", "images", "imgList").forEach { key ->
                asFirstImageUrl(map[key]).takeIf { it.isNotBlank() }?.let { return it }
            }
            return ""
        }

        is Collection<*> -> {
            // Elements are searched in order and depth-first, so the first non-blank string
            // anywhere in the first productive element is returned.
            value.forEach { item ->
                asFirstImageUrl(item).takeIf { it.isNotBlank() }?.let { return it }
            }
            return ""
        }

        is Array<*> -> return asFirstImageUrl(value.toList())
        is JSONArray -> return asFirstImageUrl(toListValue(value))
        else -> return ""
    }
}

/**
 * Reuses the bill builder, so sold.bill and sold.bindBill get the same key fallbacks as the
 * top-level bills.
 */
private fun toCustomerSoldInfo(map: Map<String, Any?>?): CustomerSoldInfo {
    val raw = map ?: emptyMap()
    return CustomerSoldInfo(
        nickname = asString(raw["nickname"]),
        sex = asString(raw["sex"]),
        level = asInt(raw["level"]),
        imgList = asStringList(raw["imgList"]),
        bindBill = toCustomerBillInfo(asRecord(raw["bindBill"])),
        bill = toCustomerBillInfo(asRecord(raw["bill"])),
        saleDate = asString(raw["saleDate"]),
    )
}

/**
 * Only values are converted; keys are kept. Nested JSON containers are converted recursively by
 * normalizeJsonValue.
 */
private fun normalizedRecord(map: Map<String, Any?>): Map<String, Any?> {
    return map.mapValues { (_, value) -> normalizeJsonValue(value) }
}

/**
 * Returns null for anything that is not a map, a JSONObject or brace-wrapped JSON text. Map keys
 * are stringified with toString, so a null key becomes "null".
 */
private fun asRecord(value: Any?): Map<String, Any?>? {
    return when (value) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to normalizeJsonValue(item) }
        is JSONObject -> toMapValue(value)
        is String -> {
            val text = value.trim()
            // Malformed JSON inside braces yields null instead of throwing.
            if (!text.startsWith("{") || !text.endsWith("}")) null else runCatching { toMapValue(JSONObject(text)) }.getOrNull()
        }
        else -> null
    }
}

/**
 * Elements that are not records are dropped. For example, [{"brand":"x"}, 5] yields one record.
 * Any other input type, or text not wrapped in brackets, gives an empty list.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asRecord(it) }
        is Array<*> -> value.mapNotNull { asRecord(it) }
        is JSONArray -> toListValue(value).mapNotNull { asRecord(it) }
        is String -> {
            val text = value.trim()
            if (!text.startsWith("[") || !text.endsWith("]")) {
                emptyList()
            } else {
                runCatching {
                    toListValue(JSONArray(text)).mapNotNull { asRecord(it) }
                }.getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

/**
 * Numbers and booleans are rendered with toString, so 3.0 becomes "3.0" and true becomes "true".
 * Maps and lists fall back to defaultValue.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * A string like "12.7" fails toLongOrNull, then parses as a double and is truncated to 12.
 * Booleans map to 1 and 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: value.trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Follows the same path as asLong: "7.9" becomes 7, and unparseable text gives defaultValue.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: value.trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Only blank or non-numeric strings and unsupported types fall back to defaultValue.
 */
private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull() ?: defaultValue
        is Boolean -> if (value) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * Any non-zero number counts as true, so 0.5 is true. Strings are compared trimmed and lowercased,
 * and unrecognized words such as "Y" give defaultValue.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * A plain string becomes a one-element list. Bracketed text that fails to parse falls back to a
 * list holding the original, untrimmed string. Null elements become "" through asString.
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.map(::asString)
        is Array<*> -> value.map(::asString)
        is JSONArray -> toListValue(value).map(::asString)
        is String -> {
            val text = value.trim()
            when {
                text.startsWith("[") && text.endsWith("]") ->
                    runCatching { toListValue(JSONArray(text)).map(::asString) }.getOrDefault(listOf(value))
                else -> listOf(value)
            }
        }
        else -> emptyList()
    }
}

/**
 * The linked map keeps the key order returned by the JSONObject's key iterator, and each value is
 * normalized recursively.
 */
private fun toMapValue(obj: JSONObject): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = obj.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(obj.opt(key))
    }
    return result
}

/**
 * opt returns the element or null, and each element is normalized, so nested arrays become lists.
 */
private fun toListValue(array: JSONArray): List<Any?> {
    return (0 until array.length()).map { index ->
        normalizeJsonValue(array.opt(index))
    }
}

/**
 * Only JSONObject.NULL, JSONObject and JSONArray are changed. Strings containing JSON text pass
 * through untouched.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> toMapValue(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}
